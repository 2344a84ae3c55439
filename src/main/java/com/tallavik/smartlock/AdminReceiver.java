package com.tallavik.smartlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component; its policies are in res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
