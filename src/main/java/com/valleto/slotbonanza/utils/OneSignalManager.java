package com.valleto.slotbonanza.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valleto.slotbonanza.BuildConfig;
import com.valleto.slotbonanza.SlotBonanzaActivity;
import com.valleto.slotbonanza.SlotBonanzaAmazonActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Sets up OneSignal once from a context: it registers the handlers, links the device identifier as
 * the external user id and sends default tags.
 */
public class OneSignalManager {

    private final static String TAG = "OneSignalManager.JAVA";

    private final static String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    public static void initialize(Context context) {
        Log.d(TAG, "Initializing OneSignal...");

        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(context);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // call OneSignal.Prompt to request notification permissions.
        OneSignal.promptForPushNotifications();

        // Save user's unique id in OneSignal
        OneSignal.setExternalUserId(UUIDManager.getDeviceIdentifier());

        // Completing with null suppresses display, so notifications arriving while the app is in
        // the foreground are not shown.
        OneSignal.setNotificationWillShowInForegroundHandler(OneSignalManager::onNotificationReceivedInForeground);

        // The setNotificationOpenedHandler method handles opened notifications
        OneSignal.setNotificationOpenedHandler((result) -> {
            // Opening a notification only logs its title and lowers the badge count.
            onNotificationOpened(result.getNotification());
        });

        // Default key-values to user's tags in OneSignal
        sendDefaultUserTags();

        // The addSubscriptionObserver method adds the handlers to a listener class
        OneSignal.addSubscriptionObserver(stateChanges -> {
            String objectId = OneSignal.getDeviceState().getUserId();
            Log.d(TAG, "Subscription changed to: " + stateChanges.getTo() + " - OneSignal user-id: " + objectId);
        });

        Log.d(TAG, "Initialization completed");
    }

    /** -----------------------------------------------------------------------------
     *  --------------------------------- Handlers ----------------------------------
     *  ------------------------------------------------------------------------------ */

    private static void onNotificationReceivedInForeground(OSNotificationReceivedEvent result) {
        Log.d(TAG, "Notification received while the app is in foreground");
        result.complete(null);
    }

    private static void onNotificationOpened(OSNotification notification) {
        Log.d(TAG, "Notification opened with title: " + notification.getTitle());

        Tools.decrementBadgeNumber();
    }

    /**
     * Handling of additionalData
     * @param additionalData The notification data parsed as JSONObject */
    private static void handleNotificationActionWithData(JSONObject additionalData) {
        // A null additionalData does nothing.
        if (additionalData == null) { return; }

        int coins = additionalData.optInt("coins", 0);
    }

    private static void handleActivityLaunch(OSNotification notification) {
        String launchUrl = notification.getLaunchURL(); // url that will open when notification is opened

        // A null or empty launch URL falls back to opening the main activity.
        if (launchUrl != null && !launchUrl.equals("")) {
            Log.d(TAG, "onNotificationOpened - found Launch Url: " + launchUrl);
            onNotificationOpenedWithLaunchURL(launchUrl);
        }
        else {
            launchMainActivity();
        }
    }

    /* Action to launch the URL on the activity */
    private static void onNotificationOpenedWithLaunchURL(String launchURL) {
        Log.d(TAG, "Launching activity URL: " + launchURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));

        // NEW_TASK opens the URL viewer in its own task rather than on top of the game's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Tools.getActivityInstance().startActivity(intent);
    }

    /* Action to launch the MainActivity */
    private static void launchMainActivity() {
        Context context = Tools.getActivityInstance().getApplicationContext();
        Intent intent;

        // Lower-casing makes "Amazon" and "AMAZON" both select the Amazon activity; any other
        // manufacturer gets the Android activity.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Log.d(TAG, "Build Manufacturer: " + manufacturer);

        if (context != null) {
            // check if Amazon is the device vendor if not, goes to Google/Android activity
            if (manufacturer.equals("amazon")) {
                Log.d(TAG, "Starting Amazon Activity");
                intent = new Intent(context, SlotBonanzaAmazonActivity.class);
            }
            else {
                Log.d(TAG, "Starting Android Activity");
                intent = new Intent(context, SlotBonanzaActivity.class);
            }

            // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
            // NEW_TASK is needed because an application context starts it.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else {
            Log.d(TAG, "context is null!");
        }
    }

    /** -----------------------------------------------------------------------------
     *  --------------------------------- Tags , etc --------------------------------
     *  ------------------------------------------------------------------------------ */
    // Send key-value do OneSignal's User Tags
    private static void sendTag(String key, String value) {
        Log.d(TAG, "OneSignalManager.sendTag(" + key + ", " + value + ")" );
        OneSignal.sendTag(key, value);
    }

    /**
     * All three are sent as string tags, and version_code is converted to text first.
     */
    private static void sendDefaultUserTags() {
        String deviceId = UUIDManager.getDeviceIdentifier();
        String app_version = BuildConfig.VERSION_NAME;
        int version_code = BuildConfig.VERSION_CODE;

        // beautify the log message
        String sharedDataStr = "\ndeviceId: " + deviceId +
                "\napp_version: " + app_version +
                "\nversion_code: " + version_code;

        Log.d(TAG, "Sending data to OneSignal: " + sharedDataStr);

        sendTag("device_id", deviceId);
        sendTag("app_version", app_version);
        sendTag("version_code", String.valueOf(version_code));
    }

    /** Subscribe or unsubscribe from notifications */
    private static void setSubscription(boolean newSubscriptionState) {
        Log.d(TAG, "Setting OneSignal Subscription: " + (newSubscriptionState ? "true" : "false"));
        // disablePush takes the opposite meaning, so the flag is negated: true subscribes and
        // false unsubscribes.
        OneSignal.disablePush(!newSubscriptionState);
    }

}
