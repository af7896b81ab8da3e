// Stand-in for Firebase Analytics (the SDK is not served): each event is written to the log under
// the tag "FirebaseAnalytics" as its name and its parameters, e.g. "purchase {currency=USD, ...}".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /**
     * One instance for the whole process, whichever context asks for it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    private FirebaseAnalytics() {
    }

    /**
     * Logs the event with its parameters sorted by key, so the text is the same on every run.
     */
    @SuppressWarnings("deprecation") // Bundle.get is the only way to read a value of any type
    public void logEvent(String name, Bundle params) {
        List<String> keys = new ArrayList<>();
        if (params != null) {
            keys.addAll(params.keySet());
        }
        Collections.sort(keys);

        StringBuilder text = new StringBuilder(name).append(" {");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            String key = keys.get(i);
            text.append(key).append('=').append(params.get(key));
        }
        text.append('}');
        Log.d(TAG, text.toString());
    }

    /**
     * Event names the app logs.
     */
    public static final class Event {
        public static final String APP_OPEN = "app_open";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String LEVEL_UP = "level_up";
        public static final String PURCHASE = "purchase";
        public static final String SIGN_UP = "sign_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";

        private Event() {
        }
    }

    /**
     * Parameter names the app sends.
     */
    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String ITEM_NAME = "item_name";
        public static final String LEVEL = "level";
        public static final String METHOD = "method";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";

        private Param() {
        }
    }
}
