// Stand-in for the OneSignal SDK's OSSubscriptionState: this device's push user id and whether
// it gets pushes.
package com.onesignal;

public class OSSubscriptionState {

    final String userId;
    final boolean subscribed;

    OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return "OSSubscriptionState{userId=" + userId + ", subscribed=" + subscribed + "}";
    }
}
