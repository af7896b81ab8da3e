/*
 * Wraps Firebase Crashlytics in static helpers that set collection, the user id, log lines and
 * typed custom keys. Each helper fetches the shared Crashlytics instance anew and swallows any
 * Throwable, so a reporting failure never reaches the caller. initialize enables collection and
 * records build and device details as string keys.
 */
package com.valleto.slotbonanza.utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valleto.slotbonanza.BuildConfig;

public class CrashlyticsManager {

    private static final String TAG = "CrashlyticsManager";

    /**
     * Looked up on every call rather than cached in a field, so this class holds no state of its
     * own.
     */
    private static FirebaseCrashlytics crashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    public static void initialize(Activity activity) {
        try {
            crashlytics().setCrashlyticsCollectionEnabled(
                isCrashReportEnabled()
            );

            // Build and device details are stored as string keys; the SDK level goes through
            // String.valueOf, so 34 becomes "34".
            setString("app_version", BuildConfig.VERSION_NAME);
            setString("build_type", BuildConfig.BUILD_TYPE);
            setString("build_flavor", BuildConfig.FLAVOR);
            setString("device_model", android.os.Build.MODEL);
            setString("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            Log.d(TAG, "Crashlytics initialized");
        } catch (Throwable t) {
            Log.e(TAG, "Crashlytics init failed: " + t);
        }
    }

    public static void setUserIdentifier(String userId) {
        try {
            crashlytics().setUserId(userId);
        } catch (Throwable ignored) {}
    }

    public static void log(String message) {
        try {
            crashlytics().log(message);
        } catch (Throwable ignored) {}
    }

    public static void setString(String key, String value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    /**
     * The typed setters differ only in the value type passed to setCustomKey, which picks the
     * matching overload.
     */
    public static void setInt(String key, int value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    public static void setLong(String key, long value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    public static void setDouble(String key, double value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    public static void setFloat(String key, float value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    public static void setBool(String key, boolean value) {
        try {
            crashlytics().setCustomKey(key, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Constant true, so initialize always turns collection on.
     */
    public static boolean isCrashReportEnabled() {
        return true;
    }
}
