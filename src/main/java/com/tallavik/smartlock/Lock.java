/*
 * Locks the screen through DeviceAdmin and stops itself within one start; without admin rights
 * nothing locks, but it still stops.
 */
package com.tallavik.smartlock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started on a shake: locks the screen and stops.
 */
public class Lock extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceAdmin.lockScreen(this);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
