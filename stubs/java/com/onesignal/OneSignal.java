// Stand-in for the OneSignal SDK (it gets pushes only through Firebase and Google Play services,
// and its push server can't be had): keeps what the app gives it and shows the pushes that the
// device/server side below delivers, the way the SDK does.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class OneSignal {

    static final String TAG = "OneSignal";

    private static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";
    private static final String CHANNEL_ID = "onesignal_default";

    /**
     * This stub has only two log levels; the SDK's LOG_LEVEL also has FATAL, ERROR, WARN, INFO and
     * DEBUG between NONE and VERBOSE.
     */
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Application application;
    private static volatile int resumedActivities;
    private static String appId;
    private static String externalUserId;
    private static final Map<String, String> tags = new HashMap<>();
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static OSNotificationOpenedHandler openedHandler;
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static String userId;
    private static boolean pushDisabled;
    private static OSSubscriptionState subscription = new OSSubscriptionState(null, false);
    private static final Map<Integer, OSNotification> shownNotifications = new HashMap<>();
    private static int nextNotificationId = 1;
    // The manifest's notification service extension: one instance for the app process.
    private static OSRemoteNotificationReceivedHandler extension;

    /**
     * Both levels are only written to the log; the SDK applies the first to its logcat output and
     * shows alert dialogs for the visual level.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
        Log.d(TAG, "Log level " + logLevel + ", visual log level " + visualLevel);
    }

    public static void initWithContext(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app != application) {
            // A new application is a new app process: nothing is kept from the previous one.
            application = app;
            resumedActivities = 0;
            appId = null;
            externalUserId = null;
            tags.clear();
            foregroundHandler = null;
            openedHandler = null;
            subscriptionObservers.clear();
            userId = null;
            pushDisabled = false;
            subscription = new OSSubscriptionState(null, false);
            shownNotifications.clear();
            extension = null;
            app.registerActivityLifecycleCallbacks(new ForegroundTracker());
        }
        Log.d(TAG, "Initialized with " + app.getPackageName());
        register();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        Log.d(TAG, "App id: " + newAppId);
        register();
    }

    // The user's answer is the device's notification setting.
    public static void promptForPushNotifications() {
        // No permission dialog is shown here; the SDK can show the system's notification
        // permission prompt.
        Log.d(TAG, "Prompting for push notifications");
        updateSubscription();
    }

    /**
     * The external user id, like the tags below, is only kept in memory here; the SDK sends both
     * to OneSignal's server.
     */
    public static void setExternalUserId(String id) {
        externalUserId = id;
        Log.d(TAG, "External user id: " + id);
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
        Log.d(TAG, "Foreground handler set");
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
        Log.d(TAG, "Opened handler set");
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
        Log.d(TAG, "Tag " + key + " = " + value);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
        Log.d(TAG, "Subscription observer added");
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(userId);
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
        Log.d(TAG, "Push disabled: " + disable);
        updateSubscription();
    }

    /* ---------- Device/server side: what the push server and the user do (tests, runs) ---------- */

    /**
     * The push server sends a push to this device. Handled on the calling thread; returns the
     * Android notification id it was shown with, or -1 when nothing was shown (by then).
     */
    public static int receivePush(String title, String body, JSONObject additionalData) {
        if (!subscription.subscribed) {
            Log.d(TAG, "Push \"" + title + "\" not delivered: device not subscribed");
            return -1;
        }
        Log.d(TAG, "Push received: " + title);
        OSNotification notification = new OSNotification(title, body, additionalData);
        int[] shownId = {-1};
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification,
                completed -> shownId[0] = display(completed));
        if (extension == null) {
            extension = loadExtension();
        }
        if (extension != null) {
            extension.remoteNotificationReceived(application, event);
        } else {
            event.complete(notification);
        }
        return shownId[0];
    }

    /** The user opens a shown push: it is removed and the opened handler gets it. */
    public static void openNotification(int id) {
        OSNotification notification = shownNotifications.remove(id);
        if (notification == null) {
            Log.d(TAG, "No shown push with id " + id);
            return;
        }
        NotificationManagerCompat.from(application).cancel(id);
        Log.d(TAG, "Push " + id + " opened");
        // No activity is started when a push is opened here; the SDK by default also opens the
        // app's launcher activity.
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
        }
    }

    /* ---------- Internals ---------- */

    // With an app id and a context the device is registered: it gets its push user id (kept
    // across launches) and its subscription.
    private static void register() {
        if (application == null || appId == null) {
            return;
        }
        // The SDK gets this id when its server registers the device; here it is a random UUID that
        // no server knows.
        if (userId == null) {
            SharedPreferences prefs = application.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            userId = prefs.getString("user_id", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", userId).apply();
            }
            Log.d(TAG, "Registered, push user id: " + userId);
        }
        updateSubscription();
    }

    private static void updateSubscription() {
        if (application == null) {
            return;
        }
        boolean subscribed = userId != null && !pushDisabled
                && NotificationManagerCompat.from(application).areNotificationsEnabled();
        if (subscribed == subscription.subscribed && Objects.equals(userId, subscription.userId)) {
            return;
        }
        OSSubscriptionState to = new OSSubscriptionState(userId, subscribed);
        subscription = to;
        Log.d(TAG, "Subscription: " + to);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
                observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(to));
            }
        });
    }

    // The class the manifest names for OneSignal's notification service extension, if any.
    private static OSRemoteNotificationReceivedHandler loadExtension() {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData == null ? null : info.metaData.getString(EXTENSION_META_DATA);
            if (className == null) {
                return null;
            }
            return (OSRemoteNotificationReceivedHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "Notification service extension not loaded: " + e);
            return null;
        }
    }

    // A push completed by the extension: in the foreground the foreground handler decides.
    private static int display(OSNotification notification) {
        if (notification == null || resumedActivities == 0 || foregroundHandler == null) {
            return show(notification);
        }
        int[] shownId = {-1};
        // This stub has no timeout, so a handler or extension that never calls complete leaves the
        // push unshown; the SDK completes such a push itself after about 25 seconds.
        foregroundHandler.notificationWillShowInForeground(
                new OSNotificationReceivedEvent(notification, completed -> shownId[0] = show(completed)));
        return shownId[0];
    }

    private static int show(OSNotification notification) {
        if (notification == null) {
            Log.d(TAG, "Push completed with null: not shown");
            return -1;
        }
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int smallIcon = application.getResources()
                .getIdentifier("ic_stat_onesignal_default", "drawable", application.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ID)
                .setSmallIcon(smallIcon != 0 ? smallIcon : application.getApplicationInfo().icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true);
        if (notification instanceof OSMutableNotification) {
            NotificationCompat.Extender extender = ((OSMutableNotification) notification).getExtender();
            if (extender != null) {
                builder = extender.extend(builder);
            }
        }
        int id = nextNotificationId++;
        manager.notify(id, builder.build());
        shownNotifications.put(id, notification);
        Log.d(TAG, "Push shown with id " + id + ": " + notification.getTitle());
        return id;
    }

    // Counts the app's resumed activities: the app is in the foreground while one is resumed.
    private static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity.getApplication() == application) {
                resumedActivities++;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity.getApplication() == application) {
                resumedActivities--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
