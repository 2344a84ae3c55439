/*
 * Tests Main and the screens it leads to under Robolectric. setup creates the activity, and the
 * shadows record started activities, services and broadcasts, device-admin state and the typefaces
 * the views use. Private fields are read by reflection where no accessor exists.
 */
package com.tallavik.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTypeface;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsPagesAsksForAdminAndStartsService() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // fontOf gives the asset path the typeface was loaded from.
        assertEquals("fonts/Sansation_Bold.ttf", fontOf(main.findViewById(R.id.info)));

        Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The service start arrives from another thread, so the queue is polled up to 100 times at
        // 20 ms, about two seconds of real time.
        Intent service = null;
        for (int i = 0; i < 100 && service == null; i++) {
            Thread.sleep(20);
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(ActiveService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void restartBroadcastRecreatesMain() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main first = controller.get();

        app.sendBroadcast(new Intent("RESTART_ACTIVITY"));
        // Idling the main looper delivers the broadcast, and recreate replaces the controller's
        // activity with a new instance.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(first, controller.get());
    }

    @Test
    public void guideButtonOpensGuideWithItsFontsAndItsButtonClosesIt() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.guide).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Guide.class.getName(), intent.getComponent().getClassName());

        // Guide is built from the very intent Main started, so any extras Main set are present.
        Guide guide = Robolectric.buildActivity(Guide.class, intent).setup().get();
        assertEquals("fonts/Sansation_Bold.ttf", fontOf(guide.findViewById(R.id.textView1)));
        assertEquals("fonts/sansitaone.ttf", fontOf(guide.findViewById(R.id.instruction)));

        guide.findViewById(R.id.btn).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void removeAdminButtonRemovesTheRights() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Admin is made active before Main starts, so the button has rights to remove.
        shadowOf(dpm).setActiveAdmin(admin);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        main.findViewById(R.id.remove_admin).performClick();

        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void backShowsTheLoadedAdAndItsDismissalDestroysIt() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // interstitialAd is private in InterstitialAdManager; the test expects the ad SDK to
        // report it loaded right after setup.
        Field ad = InterstitialAdManager.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        InterstitialAdManager manager = (InterstitialAdManager) field(main, "adManager");
        assertTrue(((com.facebook.ads.InterstitialAd) ad.get(manager)).isAdLoaded());

        main.onBackPressed();

        // The test expects the ad's dismissal to have cleared the manager's reference by the time
        // onBackPressed returns, and the activity to be finishing.
        assertNull(ad.get(manager));
        assertTrue(main.isFinishing());
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so this reaches fields declared on
     * Main or InterstitialAdManager, but not ones they inherit.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String fontOf(Object textView) {
        // Robolectric's typeface shadow keeps the description the typeface was created from; for
        // asset fonts, the family name is the asset path.
        ShadowTypeface typeface = shadowOf(((TextView) textView).getTypeface());
        return typeface.getFontDescription().getFamilyName();
    }
}
