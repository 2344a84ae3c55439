/*
 * Turns accelerometer readings into shake counts and calls back when enough of them come close
 * together. One static instance is shared: create must come before configure, start and stop,
 * which do nothing while it is null. Call stop before release, since release drops the instance
 * without unregistering it.
 */
package com.tallavik.smartlock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts shakes from the accelerometer and calls back once the configured number of shakes
 * has come with no gap longer than RESET_TIME between them.
 */
public class ShakeMonitor implements SensorEventListener {

    // readings closer than this belong to the same shake
    private static final long SLOP_TIME = 500;
    // a longer gap between shakes starts the count again
    private static final long RESET_TIME = 3000;

    public static ShakeMonitor instance;

    public interface ShakeCallback {
        void onShake();
    }

    private final SensorManager sensorManager;
    private final ShakeCallback callback;
    private float threshold;
    /**
     * Before configure, one shake is enough and the threshold is 0 g, so any reading counts.
     */
    private int shakes = 1;
    private int shakeCount = 0;
    /**
     * Starts at -SLOP_TIME so that a first reading at time 0 passes the slop check.
     */
    private long lastShakeTime = -SLOP_TIME;

    private ShakeMonitor(Context context, ShakeCallback callback) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    public static void create(Context context, ShakeCallback callback) {
        instance = new ShakeMonitor(context, callback);
    }

    public static void configure(float threshold, int shakes) {
        if (instance != null) {
            instance.threshold = threshold;
            instance.shakes = shakes;
        }
    }

    public static void start() {
        if (instance != null && instance.sensorManager != null) {
            Sensor sensor = instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            instance.sensorManager.registerListener(instance, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public static void stop() {
        if (instance != null && instance.sensorManager != null) {
            instance.sensorManager.unregisterListener(instance);
        }
    }

    public static void release() {
        instance = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // At rest, gravity alone gives about 1 g; a force equal to threshold is ignored.
        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce <= threshold) {
            return;
        }
        // Converts the nanosecond timestamp to milliseconds. Worked case with threshold 3 and
        // shakes 2: 3.5 g at 1000 counts 1; at 1200 it is within 500 ms and ignored; at 4500 the
        // 3500 ms gap resets and counts 1; at 5000 the gap is exactly 500, not inside the slop, so
        // it counts 2 and the callback fires.
        long now = event.timestamp / 1000000;
        if (lastShakeTime + SLOP_TIME > now) {
            return;
        }
        if (lastShakeTime + RESET_TIME < now) {
            shakeCount = 0;
        }
        lastShakeTime = now;
        shakeCount++;
        if (shakeCount >= shakes) {
            shakeCount = 0;
            callback.onShake();
        }
    }
}
