// Stand-in for the OneSignal SDK's OSNotificationReceivedEvent: a received push waiting for its
// handler to decide; complete(notification) shows it, complete(null) shows nothing.
package com.onesignal;

import android.util.Log;

import java.util.function.Consumer;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private final Consumer<OSNotification> onComplete;
    private boolean completed;

    OSNotificationReceivedEvent(OSNotification notification, Consumer<OSNotification> onComplete) {
        this.notification = notification;
        this.onComplete = onComplete;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notification) {
        if (completed) {
            Log.w(OneSignal.TAG, "complete() called again for the same push, ignored");
            return;
        }
        completed = true;
        onComplete.accept(notification);
    }
}
