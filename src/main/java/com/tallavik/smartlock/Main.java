/*
 * Sets up the main screen: a four-page pager of PageFragment pages, then starts ActiveService,
 * asks for device-admin rights, loads an interstitial ad and listens for RESTART_ACTIVITY. The ad
 * manager and the receiver live from onCreate to onDestroy, and the back key shows the ad before
 * leaving.
 */
package com.tallavik.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class Main extends FragmentActivity {

    private static final int PAGE_COUNT = 4;
    private InterstitialAdManager adManager;

    // The floating icon sends RESTART_ACTIVITY when it is tapped while this screen is on top.
    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // recreate runs onDestroy, which unregisters this receiver, and the new instance's
            // onCreate registers its own, so one instance listens at a time.
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public Fragment getItem(int position) {
                return PageFragment.newInstance(position);
            }
        });

        StartServiceReceiver.startActiveService(this);
        DeviceAdmin.requestAdmin(this);
        adManager = new InterstitialAdManager(this);
        adManager.loadAd();
        registerReceiver(restartReceiver, new IntentFilter("RESTART_ACTIVITY"));
    }

    public void onGuide(View v) {
        startActivity(new Intent(this, Guide.class));
    }

    public void onRemoveAdmin(View v) {
        DeviceAdmin.removeAdmin(this);
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before super.onBackPressed finishes the activity.
        adManager.showAd();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate; adManager is also set there, so both calls
        // rely on onCreate having run.
        unregisterReceiver(restartReceiver);
        adManager.destroyAd();
        super.onDestroy();
    }
}
