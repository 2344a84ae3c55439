/*
 * Tests shake locking end to end. setUp gives the shadow sensor manager an accelerometer, and
 * startShakeLock grants admin rights, switches shake on and starts ActiveService through Host.
 * shake feeds single readings with a chosen force and time. The keyguard shadow's lock state shows
 * whether a lock happened.
 */
package com.tallavik.smartlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.tallavik.smartlock", Context.MODE_PRIVATE);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Without this, the sensor manager has no default accelerometer for the monitor to
        // register with.
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @After
    public void stopServices() {
        host.stop();
    }

    @Test
    public void predefinedDetectorLocksOnAStrongShake() throws Exception {
        startShakeLock(true);

        // 2.5 g does not lock and 3 g does, so the predefined detector's trigger lies above 2.5 g
        // and at most 3 g.
        shake(0, 2.5f);
        assertFalse(keyguard.isKeyguardLocked());
        shake(0, 3f);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void shakeMonitorLocksAfterTheShakeNumberOverTheSensibilityThreshold() throws Exception {
        // sensibility 20 gives a threshold of 3 g
        prefs.edit().putFloat("sensibility", 20f).putInt("shakeNumber", 2).commit();
        startShakeLock(false);

        // 2.9 g is below the 3 g threshold and not counted; 3.5 g at 1000 ms is shake one.
        shake(1000, 2.9f);
        shake(1000, 3.5f);
        // too close to the last shake: the same shake
        shake(1200, 3.5f);
        assertFalse(keyguard.isKeyguardLocked());
        // more than 3 s after the last shake: the count starts again
        shake(4500, 3.5f);
        assertFalse(keyguard.isKeyguardLocked());
        // 5000 is exactly 500 ms after 4500, which is outside the slop, so it counts as shake two
        // and locks.
        shake(5000, 3.5f);
        assertTrue(keyguard.isKeyguardLocked());

        // reset selects the default mode with shake off; the running monitor stops too
        IRemoteService.Stub.asInterface(host.service(ActiveService.class).onBind(new Intent())).reset();
        // The service applies the reset on its timer, hence the wait; after it, the shake
        // monitor's instance is released.
        host.run(2100);
        assertNull(ShakeMonitor.instance);
    }

    @Test
    public void lockLocksOnlyWithAdminRightsAndStops() {
        ServiceController<Lock> lock = Robolectric.buildService(Lock.class).create().startCommand(0, 1);
        assertFalse(keyguard.isKeyguardLocked());
        // Without admin rights nothing locks, yet the service still stops itself.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());

        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        Robolectric.buildService(Lock.class).create().startCommand(0, 2);
        assertTrue(keyguard.isKeyguardLocked());
    }

    private void startShakeLock(boolean predefined) throws Exception {
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // true selects the predefined detector, and false selects the ShakeMonitor configured from
        // sensibility and shakeNumber.
        prefs.edit().putBoolean("shakeStatus", true).putBoolean("predefined", predefined).commit();
        app.startService(new Intent(app, ActiveService.class));
        host.run(1500);
    }

    /** One accelerometer reading of the given force in g at the given time, then the host runs. */
    private void shake(long millis, float g) throws Exception {
        // Force goes on the x axis only, so the reading's magnitude is exactly g times gravity and
        // comes out as g.
        float value = g * SensorManager.GRAVITY_EARTH;
        // The timestamp is millis in nanoseconds, which ShakeMonitor divides back to milliseconds.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {value, 0, 0})
                .setTimestamp(millis * 1000000)
                .build());
        // A short host run lets the resulting lock go through before the test checks.
        host.run(50);
    }
}
