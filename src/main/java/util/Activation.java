/*
 * Stores and reads the chosen icon string under key icon in the app's private preferences file;
 * getPin returns an empty string when nothing was saved, and commit writes before returning.
 */
package util;

import android.content.Context;

/**
 * Keeps the chosen icon in the app's preferences.
 */
public class Activation {

    static final String PREFS_NAME = "com.tallavik.smartlock";
    static final String KEY = "icon";

    public static String getPin(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static void save(Context context, String icon) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY, icon).commit();
    }
}
