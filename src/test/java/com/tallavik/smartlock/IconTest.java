/*
 * Tests the floating icon that ActiveService puts on the window manager. Each test stores
 * preferences, starts the service through the app and Host, and inspects the static
 * ActiveService.iconView together with the shadow window manager's views. The preferences file is
 * the one the app reads. Simulated touches and task lists drive the icon's drag, snapping and tap
 * paths.
 */
package com.tallavik.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IconTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.tallavik.smartlock", Context.MODE_PRIVATE);
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.stop();
    }

    @Test
    public void iconShowsWithStoredSizeAndAlphaAndGoesWhenTurnedOff() throws Exception {
        // Size goes in as a string and alpha as an int, the same types SettingsTest reads them
        // back with.
        prefs.edit().putString("size", "96").putInt("iconAlpha", 100).commit();
        FloatingIconView icon = startIcon();

        assertTrue(windowViews().contains(icon));
        assertEquals(96, icon.layoutParams.width);
        assertEquals(96, icon.layoutParams.height);
        assertEquals(100, ((ImageView) icon.findViewById(R.id.image1)).getImageAlpha());

        prefs.edit().putBoolean("showIconStatus", false).commit();
        // The running service picks up the change rather than the commit itself, so the host runs
        // past two seconds before the test checks that the icon is gone and its static reference
        // cleared.
        host.run(2100);
        assertNull(ActiveService.iconView);
        assertFalse(windowViews().contains(icon));
    }

    @Test
    public void onlyDesktopShowsTheIconOverTheHomeScreenAlone() throws Exception {
        prefs.edit().putString("settings", "onlydesktop").commit();
        // A resolver entry for the HOME intent tells the app which package is the launcher; the
        // task list then says what is on top.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        setTopActivity(activityManager, new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
        FloatingIconView icon = startIcon();
        assertTrue(windowViews().contains(icon));

        setTopActivity(activityManager, new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        // With another app on top, the icon is removed after the service's next check.
        host.run(2100);
        assertNull(ActiveService.iconView);

        // newer systems may list no task: the foreground app is unknown and the icon shows
        shadowOf(activityManager).setTasks(Collections.emptyList());
        host.run(2100);
        // A new iconView is expected here, since the earlier one was cleared.
        assertTrue(windowViews().contains(ActiveService.iconView));
    }

    @Test
    public void dragMovesTheIconAndStoresItsPosition() throws Exception {
        FloatingIconView icon = startIcon();

        // The finger moves 200 right and 300 down, and the icon's x and y become 200 and 300, also
        // saved as strings.
        drag(icon, 100, 100, 300, 400);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(200, params.x);
        assertEquals(300, params.y);
        assertEquals("200", prefs.getString("x", ""));
        assertEquals("300", prefs.getString("y", ""));
    }

    @Test
    public void fixedIconKeepsToTheNearestEdge() throws Exception {
        // In fixed mode, x=10 is nearer the left edge, so the icon snaps to x 0 while y keeps 50.
        prefs.edit().putString("position", "fixed").putString("x", "10").putString("y", "50").commit();
        FloatingIconView icon = startIcon();
        assertEquals(0, icon.layoutParams.x);
        assertEquals(50, icon.layoutParams.y);

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Released 20 px from the right edge, the icon snaps to the full display width and records
        // that it is no longer on the left; the getBoolean default of true means false proves it
        // was written.
        drag(icon, 10, 50, size.x - 20, 50);

        assertEquals(size.x, ((WindowManager.LayoutParams) icon.getLayoutParams()).x);
        assertFalse(prefs.getBoolean("isAlreadyFixedOnLeft", true));
    }

    @Test
    public void tapLocksWithAdminRightsAndOtherwiseOpensMain() throws Exception {
        FloatingIconView icon = startIcon();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // newer systems may list no task
        tap(icon);
        // With no task listed, the tap started Main.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());

        setTopActivity(activityManager, new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        tap(icon);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());

        setTopActivity(activityManager, new ComponentName(app, Main.class));
        // With Main itself on top, the tap broadcasts RESTART_ACTIVITY instead, which Main answers
        // by recreating itself.
        tap(icon);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("RESTART_ACTIVITY", broadcasts.get(broadcasts.size() - 1).getAction());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());
        // With admin rights active, the same tap locks the keyguard.
        tap(icon);
        assertTrue(keyguard.isKeyguardLocked());
    }

    /**
     * Shared start path: the app asks for ActiveService, and Host creates it and runs 1.5 s so the
     * icon window is added.
     */
    private FloatingIconView startIcon() throws Exception {
        app.startService(new Intent(app, ActiveService.class));
        host.run(1500);
        return ActiveService.iconView;
    }

    private List<?> windowViews() {
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    /**
     * Replaces the shadow's task list with a single task whose top activity is the given
     * component.
     */
    private static void setTopActivity(ActivityManager activityManager, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }

    private static void tap(FloatingIconView icon) {
        // Down and up land at the same point with no move between them, which the test relies on
        // to register a tap rather than a drag.
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // the tap animation runs before the click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static void drag(FloatingIconView icon, int fromX, int fromY, int toX, int toY) {
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 0; i < 10; i++) {
            icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
