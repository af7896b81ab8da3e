// Stand-in for cocos2d-x's Cocos2dxHelper (the engine is not rebuilt): only the engine's
// key-value store, kept in the SharedPreferences file "Cocos2dxPrefsFile".
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static SharedPreferences sPrefs = null;

    /**
     * In this stub, init only opens the "Cocos2dxPrefsFile" preferences, unlike cocos2d-x, whose
     * init also sets up the engine's native side, sound and asset access; every getter and setter
     * needs it called first.
     */
    public static void init(Activity activity) {
        sPrefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return sPrefs.getBoolean(key, defaultValue);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return sPrefs.getInt(key, defaultValue);
    }

    public static long getLongForKey(String key, long defaultValue) {
        return sPrefs.getLong(key, defaultValue);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sPrefs.getString(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static void setIntegerForKey(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    public static void setLongForKey(String key, long value) {
        sPrefs.edit().putLong(key, value).apply();
    }

    public static void setStringForKey(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }
}
