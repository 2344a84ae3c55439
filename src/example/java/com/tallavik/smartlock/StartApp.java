/*
 * Launches Main under Robolectric as a runnable entry point rather than an assertion. setup drives
 * the activity through its creation, and Host then runs for 1.5 s so the service Main asked for
 * gets created. The rest prints the current pager page, the two button labels, the admin request
 * and whether the floating icon's window is attached.
 */
package com.tallavik.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, not a test: launches Main under Robolectric, plays the system for the
 * services that the app starts, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host host = new Host();
        host.run(1500);

        ViewPager pager = main.findViewById(R.id.pager);
        TextView info = main.findViewById(R.id.info);
        // getCurrentItem is zero-based, so item 0 prints as page 1.
        System.out.println("Main: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount()
                + ": \"" + info.getText() + "\"");
        System.out.println("Buttons: [" + ((Button) main.findViewById(R.id.guide)).getText() + "] ["
                + ((Button) main.findViewById(R.id.remove_admin)).getText() + "]");
        Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("Asked for: " + admin.getAction());

        ActiveService service = host.service(ActiveService.class);
        System.out.println("ActiveService running: " + (service != null));
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // The icon counts as up only when ActiveService's static iconView exists and is among the
        // views the shadow window manager holds; only then is its size read from layoutParams.
        boolean iconUp = ActiveService.iconView != null
                && ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews().contains(ActiveService.iconView);
        System.out.println("Floating icon window up: " + iconUp
                + (iconUp ? ", size " + ActiveService.iconView.layoutParams.width + "x"
                + ActiveService.iconView.layoutParams.height : ""));
        // Destroys the services Host created.
        host.stop();
    }
}
