/*
 * Wraps the device policy service for the app's AdminReceiver. It asks the user to grant device
 * admin, revokes it, reports whether it is held, and locks the screen only while it is held. Every
 * method builds the same ComponentName, so all four refer to one admin entry.
 */
package com.tallavik.smartlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

class DeviceAdmin  {
	static void requestAdmin(Activity activity) {
		Resources resources = activity.getResources();
		ComponentName me = new ComponentName(activity, AdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Activity.DEVICE_POLICY_SERVICE);
		// The grant screen opens only while the admin is inactive. A null service or an already
		// active admin makes this call do nothing.
		if (dpm != null && !dpm.isAdminActive(me)) {
			Intent grant = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			grant.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, me);
			grant.putExtra(
					DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					resources
							.getString(R.string.activation_description)
							+ "\n"
							+ resources.getString(R.string.uninstall_message));
			// The user's choice comes back to the activity's onActivityResult with request code
			// 8182.
			activity.startActivityForResult(grant, 8182);
		}
	}

	static void removeAdmin(Context context) {
		ComponentName me = new ComponentName(context, AdminReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Activity.DEVICE_POLICY_SERVICE);
		if (dpm != null && dpm.isAdminActive(me)) {
			try {
				// Any exception from removal is caught here and not passed on to the caller.
				dpm.removeActiveAdmin(me);
			} catch (Exception ex) {
			}
		}
	}

	static boolean isAdmin(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Activity.DEVICE_POLICY_SERVICE);
		ComponentName me = new ComponentName(context, AdminReceiver.class);
		return dpm.isAdminActive(me);
	}

	static void lockScreen(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Activity.DEVICE_POLICY_SERVICE);
		if (dpm != null) {
			ComponentName adminComponent = new ComponentName(context,
					AdminReceiver.class);
			// lockNow requires active admin, so without it nothing happens.
			if (dpm.isAdminActive(adminComponent)) {
				dpm.lockNow();
			}
		}
	}

}
