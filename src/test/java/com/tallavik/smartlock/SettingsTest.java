/*
 * Tests the settings interface that ActiveService hands out from onBind, and the receiver that
 * stores the icon and shake status. Values go in through IRemoteService setters. The test checks
 * the getters, the raw preference keys, the status broadcasts, and which broadcasts lead to a
 * service start.
 */
package com.tallavik.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import util.IconFactory;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String STATUS_ACTION = "com.sampledev.smartlock.action.REAL_TIME_CALL";

    private final Context app = RuntimeEnvironment.getApplication();
    // the file that FloatingIconView and StartServiceReceiver read
    private final SharedPreferences prefs = app.getSharedPreferences("com.tallavik.smartlock", Context.MODE_PRIVATE);
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.stop();
    }

    @Test
    public void settersAndGettersPairByStoredKeyAndResetRestoresDefaults() throws Exception {
        // Built directly rather than through Host, so only onCreate runs and no start command is
        // delivered.
        ActiveService service = Robolectric.buildService(ActiveService.class).create().get();
        // the receiver stores the status that onCreate broadcasts on a thread of its own
        Thread.sleep(300);
        // asInterface on an in-process binder returns the service's own stub, so calls run
        // synchronously on this thread.
        IRemoteService settings = IRemoteService.Stub.asInterface(service.onBind(new Intent()));

        settings.setLocked(false);
        settings.setEnabled(true);
        settings.setAdminActive(false);
        settings.setPassword("onlydesktop");
        settings.setDeviceName("fixed");
        settings.setToken("96");
        settings.setStatus("content://icons/1");
        settings.setThreshold(35f);
        settings.setTimeout(3);
        settings.setRetryCount(120);
        settings.setSecure(false);
        settings.setArmed(false);
        settings.setScreenOn(false);

        // The asserts pin which getter reads each setter back: setPassword's value comes from
        // getToken, setToken's from getStatus, setStatus's from getPin and setDeviceName's from
        // getDeviceName.
        assertFalse(settings.isLocked());
        assertTrue(settings.isScreenOn());
        assertFalse(settings.isAdminActive());
        assertEquals("onlydesktop", settings.getToken());
        assertEquals("fixed", settings.getDeviceName());
        assertEquals("96", settings.getStatus());
        assertEquals("content://icons/1", settings.getPin());
        assertEquals(35f, settings.getThreshold(), 0f);
        assertEquals(3, settings.getTimeout());
        assertEquals(120, settings.getRetryCount());
        assertFalse(settings.isPaired());
        assertFalse(settings.isSecure());
        assertFalse(settings.isArmed());

        // The raw keys behind them: setToken's 96 is the icon size, setDeviceName's fixed is the
        // position, setRetryCount's 120 is iconAlpha, and setStatus's Uri string is the icon
        // IconFactory returns.
        assertEquals("96", prefs.getString("size", ""));
        assertEquals("fixed", prefs.getString("position", ""));
        assertEquals(120, prefs.getInt("iconAlpha", 255));
        assertEquals(Uri.parse("content://icons/1"), IconFactory.getIcon(app));

        settings.reset();

        // reset puts back the defaults: empty strings, threshold 20, timeout 1, retry count 255,
        // and the booleans as asserted.
        assertTrue(settings.isLocked());
        assertFalse(settings.isScreenOn());
        assertTrue(settings.isAdminActive());
        assertEquals("", settings.getToken());
        assertEquals("", settings.getDeviceName());
        assertEquals("", settings.getStatus());
        assertEquals("", settings.getPin());
        assertEquals(20f, settings.getThreshold(), 0f);
        assertEquals(1, settings.getTimeout());
        assertEquals(255, settings.getRetryCount());
        assertTrue(settings.isPaired());
        assertTrue(settings.isSecure());
        assertTrue(settings.isArmed());
    }

    @Test
    public void statusChangesAreBroadcastAndBothOffHidesTheIcon() throws Exception {
        app.startService(new Intent(app, ActiveService.class));
        // Started the real way so the icon window exists before the status changes.
        host.run(1500);
        assertNotNull(ActiveService.iconView);
        IRemoteService settings = IRemoteService.Stub.asInterface(
                host.service(ActiveService.class).onBind(new Intent()));

        settings.setEnabled(true);
        // Each status change broadcasts both flags under STATUS_ACTION; setEnabled(true) here
        // turns both on.
        Intent status = lastBroadcast();
        assertEquals(STATUS_ACTION, status.getAction());
        assertTrue(status.getBooleanExtra("showIconStatus", false));
        assertTrue(status.getBooleanExtra("shakeStatus", false));

        settings.setEnabled(false);
        // Turning one flag off keeps the icon; only with both off does it go, and iconView is
        // cleared before setLocked returns.
        assertNotNull(ActiveService.iconView);
        settings.setLocked(false);
        // The default of true makes false prove the extra was sent as false.
        assertFalse(lastBroadcast().getBooleanExtra("showIconStatus", true));
        assertNull(ActiveService.iconView);
    }

    @Test
    public void receiverStoresTheStatusAndStartsTheServiceWhileIconOrShakeIsOn() throws Exception {
        // Boot with nothing stored starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(activeServiceStarted());

        app.sendBroadcast(new Intent(STATUS_ACTION).putExtra("showIconStatus", false).putExtra("shakeStatus", false));
        // With both flags off, the receiver starts nothing and stores the off status, which a
        // later boot then respects.
        assertFalse(activeServiceStarted());
        assertFalse(prefs.getBoolean("showIconStatus", true));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(activeServiceStarted());

        // Shake alone being on is enough to start the service.
        app.sendBroadcast(new Intent(STATUS_ACTION).putExtra("showIconStatus", false).putExtra("shakeStatus", true));
        assertTrue(activeServiceStarted());
        assertTrue(prefs.getBoolean("shakeStatus", false));
    }

    /**
     * The newest broadcast the shadow application recorded.
     */
    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Delivers the broadcasts, waits for the receiver's threads, and takes the services they asked for. */
    private boolean activeServiceStarted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        boolean started = false;
        Intent intent;
        // Draining the queue means each check sees only the starts since the previous one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started |= ActiveService.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }
}
