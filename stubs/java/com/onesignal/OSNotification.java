// Stand-in for the OneSignal SDK's OSNotification (the SDK's pushes need Firebase and a push
// server): one received push, as the push side of OneSignal made it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final String title;
    private final String body;
    private final JSONObject additionalData;

    OSNotification(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    // The stand-in's push side sends no collapse id.
    public String getCollapseId() {
        return null;
    }

    // The stand-in's push side sends no launch URL.
    public String getLaunchURL() {
        return null;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(title, body, additionalData);
    }
}
