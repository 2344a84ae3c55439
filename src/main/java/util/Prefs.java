/*
 * Small helpers for toasts and for checking whether one of the app's own services is running.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Prefs {

    public static void showMessage(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, String message) {
        // Same as showMessage, but with the long duration.
        showToast(context, message, Toast.LENGTH_LONG);
    }

    // Posted to the main thread, since some callers run on a timer thread.
    private static void showToast(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * Matches only services of this package whose class name ends with a dot plus serviceName, so
     * pass the simple name: "Lock" matches com.tallavik.smartlock.Lock. It returns false when
     * there is no ActivityManager, and Integer.MAX_VALUE leaves the list uncapped.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (info.service.getPackageName().equals(context.getPackageName())
                        && info.service.getClassName().endsWith("." + serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
