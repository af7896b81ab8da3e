// Stand-in for Firebase Crashlytics (the SDK is not served): the user id, messages and custom keys
// are written to the log under the tag "FirebaseCrashlytics" while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    /**
     * Collection starts enabled; while it is disabled nothing is reported.
     */
    private volatile boolean collectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    private FirebaseCrashlytics() {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d(TAG, "collection " + (enabled ? "enabled" : "disabled"));
    }

    public void setUserId(String identifier) {
        report("user id " + identifier);
    }

    public void log(String message) {
        report("log " + message);
    }

    public void setCustomKey(String key, String value) {
        report("key " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        report("key " + key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        report("key " + key + "=" + value);
    }

    public void setCustomKey(String key, double value) {
        report("key " + key + "=" + value);
    }

    public void setCustomKey(String key, float value) {
        report("key " + key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        report("key " + key + "=" + value);
    }

    private void report(String text) {
        if (collectionEnabled) {
            Log.d(TAG, text);
        }
    }
}
