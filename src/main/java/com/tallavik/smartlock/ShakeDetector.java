/*
 * Turns accelerometer readings into counted shakes. Each reading is converted to g and, when the
 * total exceeds 2.7 g, reported to the listener with a running count. Hits within 500 ms of the
 * last counted one are dropped, and a gap of more than 3 seconds restarts the count at 1.
 */
package com.tallavik.smartlock;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private static final float GRAVITY_THRESHOLD = 2.7f;
    private static final int CHECK_PERIOD = 3000;
    private ShakeListener listener;
    private int shakeCount = 0;
    private long lastShakeTime;

    public interface ShakeListener {
        public void onShake(int count);
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // listener == null -> dont bother checking
        if (listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // Dividing by standard gravity makes a device at rest read about 1 g, e.g. (0, 0,
            // 9.81) gives 1.0, so exceeding 2.7 takes a clear jolt.
            float gravityVector = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
                if (gravityVector > GRAVITY_THRESHOLD) {
                    long now = System.currentTimeMillis();
                    // ignore shake events too close to each other (500ms)
                    if (lastShakeTime + 500 > now) {
                        return;
                    }
                    // reset the shake count after 3 s of no shakes
                    if (lastShakeTime + CHECK_PERIOD < now) {
                        shakeCount = 0;
                    }
                    // Example: shakes at 0, 600 and 1200 ms report 1, 2 and 3. One at 5000 ms is
                    // more than 3000 ms after 1200, so it reports 1 again.
                    lastShakeTime = now;
                    shakeCount = shakeCount + 1;
                    listener.onShake(shakeCount);
                }
            }
        }
}
