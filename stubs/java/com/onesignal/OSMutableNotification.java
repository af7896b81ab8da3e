// Stand-in for the OneSignal SDK's OSMutableNotification: a copy of a push whose extender is
// applied to the notification builder when the push is shown.
package com.onesignal;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class OSMutableNotification extends OSNotification {

    private NotificationCompat.Extender extender;

    OSMutableNotification(String title, String body, JSONObject additionalData) {
        super(title, body, additionalData);
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }

    NotificationCompat.Extender getExtender() {
        return extender;
    }
}
