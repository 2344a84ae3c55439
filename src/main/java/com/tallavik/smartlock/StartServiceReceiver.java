/*
 * Starts ActiveService on a broadcast when either the floating icon or shake option is enabled.
 * Intent extras, when present, overwrite the stored showIconStatus and shakeStatus. Otherwise the
 * stored values are used, defaulting to icon on and shake off. The work runs on a background
 * thread, and startActiveService does nothing when Prefs reports the service already running.
 */
package com.tallavik.smartlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import util.Prefs;

public class StartServiceReceiver extends BroadcastReceiver {
	String prefsName = "com.tallavik.smartlock";
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				boolean showIconStatus;
				boolean shakeStatus;
				// If only one extra is sent, the other takes its default and still overwrites the
				// saved value; for example, sending only shakeStatus=true also stores
				// showIconStatus=true.
				if (intent.hasExtra("showIconStatus")
						|| intent.hasExtra("shakeStatus")) {
					showIconStatus = intent.getBooleanExtra("showIconStatus",
							true);
					shakeStatus = intent.getBooleanExtra("shakeStatus", false);
					prefsEditor.putBoolean("showIconStatus", showIconStatus);
					prefsEditor.putBoolean("shakeStatus", shakeStatus);
					prefsEditor.commit();
				} else {
					showIconStatus = prefs.getBoolean("showIconStatus", true);
					shakeStatus = prefs.getBoolean("shakeStatus", false);
				}
				if (showIconStatus || shakeStatus) {
					startActiveService(context);
				}
			}
		});
		t.start();
	}

	public static void startActiveService(final Context context) {
		// The running check happens on the caller's thread; only the startService call moves to a
		// new thread.
		boolean isRunning = Prefs.isServiceRunning(context, "ActiveService");
		if (!isRunning) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					Intent activeServiceIntent = new Intent(context,
							ActiveService.class);
					context.startService(activeServiceIntent);
				}
			});
			t.start();
		}
	}
}
