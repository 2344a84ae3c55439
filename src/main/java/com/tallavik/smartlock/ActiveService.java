/*
 * Keeps a floating icon and a shake-to-lock detector in line with flags held in a private
 * SharedPreferences file, and lets bound clients read and write those flags through an
 * IRemoteService binder. onCreate and onBind load the shared static prefs and editor. The first
 * onStartCommand starts a Timer that posts an icon check and a lock-mode check to the main thread
 * every two seconds. Binder setters commit a value, then either broadcast the new status or drop
 * the icon so the next tick rebuilds it. Icon and detector teardown run on the main thread, and
 * onDestroy stops every part and broadcasts the final status.
 */
package com.tallavik.smartlock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.Activation;
import util.Prefs;

/**
 * Background service that keeps the floating icon and the shake lock in line with the
 * settings stored in {@link SharedPreferences}, and exposes those settings to bound clients
 * through {@link IRemoteService.Stub}.
 */
public class ActiveService extends Service {

    protected int counter = 0;

    /**
     * Static and shared by the binder, the timer callbacks and broadcastStatus, and reassigned by
     * both onCreate and onBind. One editor serves every setter, and each setter commits right
     * after its put.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static SharedPreferences prefs;

    /**
     * Name of the preferences file, opened in private mode.
     */
    static String prefsName = "com.tallavik.smartlock";
    /**
     * Non-null once the first start has scheduled the timer. It stays set after the thread ends,
     * so later starts do not schedule a second timer until onDestroy clears it.
     */
    private static Thread serviceThread = null;
    /**
     * Drives the periodic checks; onDestroy cancels and clears it.
     */
    static Timer timer;

    /**
     * Static, so at most one floating icon exists per process. Null means no icon is shown, which
     * showIcon and hideIcon both rely on.
     */
    public static FloatingIconView iconView;

    /**
     * Base context, used for the status broadcast and to create ShakeMonitor.
     */
    Context context = null;
    // shake listener
    SensorManager mSensorManager;
    Sensor mSensor;
    /**
     * Non-null only while the accelerometer listener is registered; disableSensorLock clears it
     * along with the sensor manager and sensor.
     */
    ShakeDetector mShakeDetector;
    ActiveService service;

    /**
     * Reads and writes the stored settings on behalf of bound clients.
     */
    private final IRemoteService.Stub binder = new IRemoteService.Stub() {

        @Override
        public boolean isLocked() {
            // Reads the icon flag under showIconStatus, true when unset.
            return prefs.getBoolean("showIconStatus", true);
        }

        @Override
        public boolean isScreenOn() {
            // Reads the shake flag, false when unset, which is the same default applyLockMode and
            // broadcastStatus use.
            return prefs.getBoolean("shakeStatus", false);
        }

        @Override
        public boolean isAdminActive() {
            // Reads firstTime, true when unset.
            return prefs.getBoolean("firstTime", true);
        }

        @Override
        public String getPin() {
            return Activation.getPin(ActiveService.this);
        }

        @Override
        public String getToken() {
            // Reads the display mode under settings, which refreshIconState checks for
            // onlydesktop.
            return prefs.getString("settings", "");
        }

        @Override
        public String getDeviceName() {

            return prefs.getString("position", "");
        }

        @Override
        public String getStatus() {
            return prefs.getString("size", "");

        }

        @Override
        public void setLocked(boolean value) {

            // Commit writes synchronously, so broadcastStatus below reads the new value.
            prefsEditor.putBoolean("showIconStatus", value);
            prefsEditor.commit();
            broadcastStatus();
        }

        @Override
        public void setEnabled(boolean value) {
            prefsEditor.putBoolean("shakeStatus", value);
            prefsEditor.commit();
            broadcastStatus();
        }

        @Override
        public void setAdminActive(boolean value) {

            // Stored without a broadcast; none of the timer checks read this key.
            prefsEditor.putBoolean("firstTime", value);
            prefsEditor.commit();
        }

        @Override
        public void setPassword(String hideStatus) {
            // Changing the display mode removes the current icon. On the next timer tick,
            // refreshIconState shows a fresh one under the new mode if the icon flag is on.
            prefsEditor.putString("settings", hideStatus);
            prefsEditor.commit();
            hideIcon();
            Prefs.showMessage(ActiveService.this, getString(R.string.settings_applied));
        }

        @Override
        public void setDeviceName(String position) {
            // Same pattern as setPassword: commit, drop the icon so the next tick rebuilds it,
            // then confirm to the user.
            prefsEditor.putString("position", position);
            prefsEditor.commit();
            hideIcon();
            Prefs.showMessage(ActiveService.this, getString(R.string.settings_applied));
        }

        @Override
        public void setToken(String size) {
            prefsEditor.putString("size", size);
            prefsEditor.commit();
            hideIcon();
            Prefs.showMessage(ActiveService.this, getString(R.string.settings_applied));
        }

        @Override
        public void setStatus(String status) {
            // Stored through Activation rather than through the editor.
            Activation.save(ActiveService.this, status);
            hideIcon();
            Prefs.showMessage(ActiveService.this, getString(R.string.settings_applied));
        }

        @Override
        public float getThreshold() {

            // Raw sensibility, 20 when unset; enableShakeLock maps it to a threshold before use.
            return prefs.getFloat("sensibility", 20f);
        }

        @Override
        public int getTimeout() {

            // Shake count passed to ShakeMonitor.configure, 1 when unset.
            return prefs.getInt("shakeNumber", 1);
        }

        @Override
        public void setThreshold(float threshold) {
            // Takes effect within one tick only while the ShakeMonitor mode runs, because
            // enableShakeLock reconfigures on every call.
            prefsEditor.putFloat("sensibility", threshold).commit();
        }

        @Override
        public void setTimeout(int shakeNumber) {

            prefsEditor.putInt("shakeNumber", shakeNumber).commit();
        }

        @Override
        public int getRetryCount() {

            // Stored under iconAlpha, 255 when unset.
            return prefs.getInt("iconAlpha", 255);
        }

        @Override
        public void setRetryCount(int iconAlpha) {
            // Stored, then the icon is dropped so the next tick rebuilds it.
            prefsEditor.putInt("iconAlpha", iconAlpha).commit();
            hideIcon();
            Prefs.showMessage(ActiveService.this, getString(R.string.settings_applied));
        }

        @Override
        public void reset() {
            // Removes every key, so each getter falls back to its default. Nothing is broadcast;
            // with shakeStatus now false, the next tick stops whichever lock mode is running.
            prefsEditor.clear().commit();

        }

        @Override
        public boolean isPaired() {

            // Selects the lock mode: true (the default) runs the accelerometer ShakeDetector,
            // false runs ShakeMonitor.
            return prefs.getBoolean("predefined", true);
        }

        @Override
        public void setSecure(boolean predefined) {
            prefsEditor.putBoolean("predefined", predefined).commit();

        }

        @Override
        public boolean isSecure() {

            // Reads the key that setArmed writes.
            return prefs.getBoolean("isRateMeDialogStyle", true);
        }

        @Override
        public boolean isArmed() {

            // Reads the key that setScreenOn writes.
            return prefs.getBoolean("exitPrompt", true);
        }

        @Override
        public void setArmed(boolean rateMeDialogStyle) {
            prefsEditor.putBoolean("isRateMeDialogStyle", rateMeDialogStyle).commit();
        }

        @Override
        public void setScreenOn(boolean exitPrompt) {
            prefsEditor.putBoolean("exitPrompt", exitPrompt).commit();

        }
    };

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        context = getBaseContext();
        // Loads the static prefs before anything reads them. broadcastStatus then announces the
        // stored flags and, if both are off, makes sure nothing is running.
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        broadcastStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only the first start in the process schedules work; repeated start commands skip
        // straight to the return.
        if (serviceThread == null) {
            serviceThread = new Thread() {
                public void run() {
                    // Clears any leftover timer before creating the one this service uses.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;

                    }
                    timer = new Timer();
                    scheduleTimer();

                }
            };
            serviceThread.start();
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void scheduleTimer() {
        try {
            // The first run comes after one second, then every two seconds at a fixed rate. Each
            // run only posts work, so the timer thread never touches the view or the sensors
            // itself.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public synchronized void run() {
                    scheduleIconCheck();
                    scheduleModeCheck();
                }
            }, 1000, 2000);

        } catch (Exception e) {
            // Scheduling throws if the timer was already cancelled; the message is shown instead
            // of crashing the thread.
            Prefs.showMessage(this, e.getMessage());
        }
    }

    private void scheduleIconCheck() {
        // The icon is a window view, so its checks run on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                refreshIconState();
            }
        });
    }

    private void scheduleModeCheck() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                applyLockMode();
            }
        });

    }

    private void refreshIconState() {
        // The mode string is matched case-insensitively. onlydesktop limits the icon to the home
        // screen; any other value decides by the icon flag alone.
        if (prefs.getString("settings", "").equalsIgnoreCase("onlydesktop")) {
            updateIconForHome();
        } else {
            updateIconVisibility();
        }
    }

    private void updateIconVisibility() {
        try {

            if (!prefs.getBoolean("showIconStatus", true)) {
                // hide
                hideIcon();

            } else {
                // show
                showIcon();
            }

        } catch (Exception e) {
            // On Android 6 and later, the message appears only when overlay drawing is allowed;
            // without that permission the failure stays silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Prefs.showMessage(this, e.getMessage());
                }
            } else {
                Prefs.showMessage(this, e.getMessage());
            }
        }
    }

    private void updateIconForHome() {
        try {
            if (!prefs.getBoolean("showIconStatus", true)) {
                // hide
                hideIcon();
            } else {
                // show
                // hide if home is not active
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                // Resolves which package handles the home intent, that is, the default launcher.
                ActivityInfo launchDef = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
                String defaultLauncher = launchDef.packageName;

                // A result in the android package is compared as com.android.launcher instead.
                if (defaultLauncher.equalsIgnoreCase("android")) {
                    defaultLauncher = "com.android.launcher";
                }

                // get current foreground application
                String currentApp = null;
                ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    // Since Android 5 the list holds only some tasks and may be empty.
                    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                    if (!tasks.isEmpty()) {
                        // Package of the top activity in the most recent task.
                        currentApp = tasks.get(0).topActivity.getPackageName();
                    }
                }

                // The icon is hidden only when a foreground app is known and differs from the
                // launcher; an empty task list shows it. Example: with launcher
                // com.android.launcher and a browser on top, the icon is hidden; with the launcher
                // on top, it is shown.
                if (currentApp != null && !currentApp.equalsIgnoreCase(defaultLauncher)) {
                    hideIcon();
                } else {
                    showIcon();
                }
            }

        } catch (Exception e) {
            Prefs.showMessage(this, e.getMessage());

        }
    }

    private void showIcon() {
        // Creating the view only when none exists keeps repeated ticks from stacking icons.
        if (iconView == null) {
            iconView = new FloatingIconView(this, R.layout.icon);
        }
    }

    /**
     * Static so the binder can call it; safe to repeat because the reference is cleared after
     * removal. A call from a binder thread is handed to the main thread, which owns the window.
     */
    public static void hideIcon() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    hideIcon();
                }
            });
            return;
        }
        if (iconView != null) {
            iconView.removeFromWindow();
            iconView = null;
        }
    }

    private void applyLockMode() {
        // Runs on every tick, so each branch must be harmless to repeat; both enable methods
        // create their detector only when none exists.
        if (prefs.getBoolean("shakeStatus", false)) {
            if (prefs.getBoolean("predefined", true)) {
                enableSensorLock();
            } else {
                enableShakeLock();
            }
        } else {
            // Both are stopped: the running mode may not be the one selected now, as after reset.
            disableSensorLock();
            disableShakeLock();
        }
    }

    public void enableShakeLock() {
        // Stops the accelerometer mode first, so only one detector can lock the screen.
        disableSensorLock();
        if (ShakeMonitor.instance == null) {
            // The monitor is built once, and its callback starts the Lock service on each shake.
            ShakeMonitor.create(this.context, new ShakeMonitor.ShakeCallback() {
                @Override
                public void onShake() {
                    Intent lockOnIntent = new Intent(getBaseContext(), Lock.class);
                    getBaseContext().startService(lockOnIntent);
                }
            });

            // stored sensibility (20 by default) is mapped to a threshold
            float sensibilityMark = prefs.getFloat("sensibility", 20f);
            // Maps sensibility to a threshold: the default 20 gives (20 + 10) / 10 = 3.0, and 50
            // gives 6.0.
            float sensibility = (sensibilityMark + 10.0f) / 10.0f;
            ShakeMonitor.configure(sensibility, prefs.getInt("shakeNumber", 1));
            ShakeMonitor.start();

        }

        // Reapplied on every call, so a changed sensibility or shake count reaches a monitor that
        // is already running.
        float sensibilityMark = prefs.getFloat("sensibility", 20f);
        float sensibility = (sensibilityMark + 10.0f) / 10.0f;
        ShakeMonitor.configure(sensibility, prefs.getInt("shakeNumber", 1));
    }

    public void disableShakeLock() {
        if (ShakeMonitor.instance != null) {
            // Stopped before release; a non-null instance is the only sign that a monitor exists.
            ShakeMonitor.stop();
            ShakeMonitor.release();
        }
    }

    public void enableSensorLock() {
        // Mirrors enableShakeLock by stopping the other mode first.
        disableShakeLock();
        // Built once; later ticks find it non-null and do nothing.
        if (mShakeDetector == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            mShakeDetector = new ShakeDetector();
            mShakeDetector.setListener(new ShakeDetector.ShakeListener() {
                @Override
                public void onShake(int count) {

                    // Any reported count of one or more starts the Lock service.
                    if (count >= 1) {
                        // lock
                        Intent lockOnIntent = new Intent(getBaseContext(), Lock.class);
                        getBaseContext().startService(lockOnIntent);
                    }
                }
            });
            // SENSOR_DELAY_UI delivers readings at the rate meant for UI updates.
            mSensorManager.registerListener(mShakeDetector, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void disableSensorLock() {
        if (mShakeDetector != null) {
            // Unregistered before the references are cleared, so a later enable registers a fresh
            // listener.
            mSensorManager.unregisterListener(mShakeDetector);
            mShakeDetector = null;
            mSensorManager = null;
            mSensor = null;
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public IBinder onBind(Intent intent) {
        // Sets the same shared prefs and editor that onCreate sets, and every client receives the
        // one binder instance.
        context = getBaseContext();
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        return binder;
    }

    // broadcasts the current icon and shake status; stops everything when both are off
    private void broadcastStatus() {
        // The binder's setters call this on a binder thread; the teardown below belongs on the
        // main thread with the timer's checks.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    broadcastStatus();
                }
            });
            return;
        }
        // Defaults match the getters: icon on, shake off.
        boolean iconStatus = prefs.getBoolean("showIconStatus", true);
        boolean shakeStatus = prefs.getBoolean("shakeStatus", false);
        Intent intent = new Intent("com.sampledev.smartlock.action.REAL_TIME_CALL");
        // Both flags travel as extras under their preference key names.
        intent.putExtra("showIconStatus", iconStatus);
        intent.putExtra("shakeStatus", shakeStatus);
        context.sendBroadcast(intent);
        // With both features off, nothing should run: both detectors stop and the icon is removed.
        if (!iconStatus && !shakeStatus) {
            disableShakeLock();
            disableSensorLock();
            hideIcon();
        }
    }

    @Override
    public void onDestroy() {
        // Detectors and icon go first, then the timer is cancelled so no new tick can bring them
        // back.
        disableShakeLock();
        disableSensorLock();
        hideIcon();
        // Cancel the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;

        }
        // Clearing the static thread lets the next onStartCommand schedule a new timer.
        if (serviceThread != null) {
            serviceThread.interrupt();
            serviceThread = null;
        }
        // Sends the stored flags one last time. With both off it repeats the teardown, which does
        // no harm because each step checks for null first.
        broadcastStatus();
        super.onDestroy();
    }
}
