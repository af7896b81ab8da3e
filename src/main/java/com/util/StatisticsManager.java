/*
 * Forwards analytics calls to Firebase Analytics through a shared singleton instance. The static
 * native* wrappers fetch that instance and call a private log method. Wrappers that receive a JSON
 * string parse it first and drop the call if parsing fails. Each log method that sends an event
 * first checks the FirebaseAnalytics field, so onApplicationDidFinishLaunching must run before any
 * event is recorded. The activity callbacks keep a weak reference to the current activity, which
 * is used for posting work to its UI thread.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager {

    // region Singleton

    private static StatisticsManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call; the null check has no synchronization.
     */
    public static StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    private StatisticsManager() {

    }

    /**
     * Stays null until onApplicationDidFinishLaunching runs, and every event-sending method tests
     * it first, so events requested earlier are dropped without an error.
     */
    private FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Held weakly so the manager does not keep the launching activity alive; get returns null once
     * it is collected or if launch never ran.
     */
    private WeakReference<Context> contextWeakReference = new WeakReference(null);

    /**
     * Returns the context stored at launch, or null if none was stored or it has been collected.
     */
    private Context getApplicationContext() {
        return contextWeakReference.get();
    }

    /**
     * Tracks the most recently created activity; each onActivityCreated replaces it and
     * onActivityDestroyed clears it only for a match.
     */
    private WeakReference<Activity> activityWeakReference = new WeakReference(null);

    /**
     * Stores the activity as the context and gets the FirebaseAnalytics instance from it; calling
     * again replaces both.
     */
    public void onApplicationDidFinishLaunching(Activity activity) {
        contextWeakReference = new WeakReference<>(activity);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void onActivityCreated(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Compares by identity so that destroying an older activity does not clear a newer one: create
     * A, create B, destroy A still leaves B stored.
     */
    public void onActivityDestroyed(Activity activity) {
        Activity a = activityWeakReference.get();
        if (a == activity) {
            activityWeakReference.clear();
        }
    }

    /**
     * Posts the runnable to the stored activity's UI thread; if no activity is stored or it was
     * collected, the runnable is dropped without running.
     */
    private void performOnUIThread(Runnable r) {
        Activity a = activityWeakReference.get();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    private void applicationDidFinishLaunching() {
    }

    private void onUserAuthorized(String userId) {
    }

    private void logTutorialStepEvent(int step) {
    }

    private void logTutorialPassedEvent(String tutorialName) {
    }

    /**
     * Sends the tutorial-complete event with an empty bundle, so no parameters are attached.
     */
    private void logTutorialEndedEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        }
    }

    private void logTutorialStartEvent() {
    }

    /**
     * Expects token, productName, price, currency and category; a missing or wrongly typed field
     * throws JSONException and the method returns without logging.
     */
    private void logPaymentEvent(JSONObject jsonObject) {
        String token = "";
        String productName = "";
        double price = 0.0;
        String currency = "";
        String category = "";

        // Set only after the last read succeeds, so a partly read object never produces an event.
        boolean jsonComplete = false;

        try {
            token = jsonObject.getString("token");
            productName = jsonObject.getString("productName");
            price = jsonObject.getDouble("price");
            currency = jsonObject.getString("currency");
            category = jsonObject.getString("category");

            jsonComplete = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!jsonComplete) {
            return;
        }

        // The token is sent as the transaction id and the price as the value, together with the
        // currency string.
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, token);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
        }
    }

    private void logCurrencyAccrual(String currencyName, int amount, int type) {
    }

    /**
     * Expects type, itemName, itemAmount and a currencies array of objects with name and amount.
     * Any missing field ends the method through the catch, which in the multi-entry case can
     * happen after events for earlier entries were already sent.
     */
    private void logCurrencySpend(JSONObject jsonObject) {
        String type = "";
        String itemName = "";
        int itemAmount = 0;
        try {
            type = jsonObject.getString("type");
            itemName = jsonObject.getString("itemName");
            itemAmount = jsonObject.getInt("itemAmount");

            JSONArray currenciesJsonArray = jsonObject.getJSONArray("currencies");

            int currenciesJsonArrayCount = currenciesJsonArray.length();

            // An empty currencies array sends nothing.
            if (currenciesJsonArrayCount <= 0) {
                return;
            }

            // With two or more entries, one event is sent for every entry named res_hard. For
            // example, [{gold,5},{res_hard,2}] sends one event with value 2, and two res_hard
            // entries would send two events.
            if (currenciesJsonArrayCount > 1) {
                HashMap<String, Integer> currencies = new HashMap<>();
                for (int i = 0; i < currenciesJsonArray.length(); i++)  {
                    JSONObject currenciesJsonObject = currenciesJsonArray.getJSONObject(i);
                    String currencyName = currenciesJsonObject.getString("name");
                    int currencyAmount = currenciesJsonObject.getInt("amount");
                    currencies.put(currencyName, currencyAmount);

                    // With several currencies only the hard currency is reported
                    if ("res_hard".equals(currencyName)) {
                        if (firebaseAnalytics != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                            bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currencyName);
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, currencyAmount);
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
                        }
                    }
                }
            } else {
                // A single entry is reported whatever its name, with its amount as the event
                // value.
                JSONObject currenciesJsonObject = currenciesJsonArray.getJSONObject(0);
                String currencyName = currenciesJsonObject.getString("name");
                int currencyAmount = currenciesJsonObject.getInt("amount");

                if (firebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                    bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currencyName);
                    bundle.putInt(FirebaseAnalytics.Param.VALUE, currencyAmount);
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads level and every currency entry before logging; a JSONException anywhere returns early,
     * so one malformed currency entry also suppresses the level event, and only level goes into
     * the bundle.
     */
    private void logLevelUpEvent(JSONObject jsonObject) {
        int level = 0;
        HashMap<String, Integer> currencies = new HashMap<>();
        try {
            level = jsonObject.getInt("level");
            JSONArray currenciesJsonArray = jsonObject.getJSONArray("currencies");
            for (int i = 0; i < currenciesJsonArray.length(); i++)  {
                JSONObject currenciesJsonObject = currenciesJsonArray.getJSONObject(i);
                String currencyName = currenciesJsonObject.getString("name");
                int currencyAmount = currenciesJsonObject.getInt("amount");
                currencies.put(currencyName, currencyAmount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        }

    }

    /**
     * Sends the same SIGN_UP event as the Play sign-up below, told apart only by the METHOD text.
     */
    private void logSignUpInFacebookEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "Facebook Sign Up");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        }
    }

    private void logSignUpInNativePlatformEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "Google Play Sign up");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        }
    }

    private void logInitialCheckoutEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
        }

    }

    /**
     * Uses a custom event name rather than a predefined Firebase constant, as the returned-user
     * event below does too.
     */
    private void logFacebookInviteFriendsEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("InvitesUsers", bundle);
        }
    }

    private void logInactiveUserBackEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("ReturnedUser", bundle);
        }
    }

    private void logAppOpenEvent() {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
        }

    }

    // endregion

    // region Native Methods

    public static void nativeApplicationDidFinishLaunching() {
    }

    /**
     * Each static wrapper from here down fetches the singleton and forwards its arguments to the
     * matching private method, so it works without an activity, but events still need the launch
     * step to have run.
     */
    public static void nativeOnUserAuthorized(String userId) { StatisticsManager.getInstance().onUserAuthorized(userId); }

    public static void nativeLogTutorialStepEvent(int step) { StatisticsManager.getInstance().logTutorialStepEvent(step); }

    public static void nativeLogTutorialPassedEvent(String tutorialName) { StatisticsManager.getInstance().logTutorialPassedEvent(tutorialName);  }

    public static void nativeLogTutorialEndedEvent() { getInstance().logTutorialEndedEvent(); }

    public static void nativeLogTutorialStartEvent() { getInstance().logTutorialStartEvent(); }

    /**
     * Malformed JSON text is printed and swallowed here, so logPaymentEvent only ever receives a
     * parsed object.
     */
    public static void nativeLogPaymentEvent(String jsonString) {
        try {
            StatisticsManager.getInstance().logPaymentEvent(new JSONObject(jsonString)); }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void nativeLogCurrencyAccrual(String currencyName, int amount, int type) { StatisticsManager.getInstance().logCurrencyAccrual(currencyName, amount, type); }

    /**
     * Parse failures are printed and no spend event is logged.
     */
    public static void nativeLogCurrencySpend(String jsonString) {
        try {
            getInstance().logCurrencySpend(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse failures are printed and no level-up event is logged.
     */
    public static void nativeLogLevelUp(String jsonString) {
        try {
            getInstance().logLevelUpEvent(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void nativeLogSignUpInFacebookEvent() { StatisticsManager.getInstance().logSignUpInFacebookEvent(); }

    public static void nativeLogSignUpInNativePlatformEvent() { StatisticsManager.getInstance().logSignUpInNativePlatformEvent(); }

    public static void nativeLogInitialCheckoutEvent() { StatisticsManager.getInstance().logInitialCheckoutEvent(); }

    public static void nativeLogFacebookInviteFriendsEvent() { StatisticsManager.getInstance().logFacebookInviteFriendsEvent(); }

    public static void nativeLogInactiveUserBackEvent() { StatisticsManager.getInstance().logInactiveUserBackEvent(); }

    public static void nativeLogAppOpenEvent() { StatisticsManager.getInstance().logAppOpenEvent(); }

    // endregion
}
