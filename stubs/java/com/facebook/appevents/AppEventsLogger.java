// Stand-in for the Facebook SDK's AppEventsLogger (a sign-in service is not rebuilt): app events and
// purchases go to the log under the tag "AppEventsLogger", with their parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public final class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * The context is ignored, and events only reach Logcat; the SDK's logger sends them on to
     * Facebook.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.d(TAG, "purchase: " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode()
                + " " + describe(parameters));
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "event: " + eventName + " " + describe(parameters));
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "event: " + eventName);
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle parameters) {
        if (parameters == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : parameters.keySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(parameters.get(key));
        }
        return text.append('}').toString();
    }
}
