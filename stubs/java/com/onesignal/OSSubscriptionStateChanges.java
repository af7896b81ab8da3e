// Stand-in for the OneSignal SDK's OSSubscriptionStateChanges: the subscription state a change
// led to.
package com.onesignal;

public class OSSubscriptionStateChanges {

    private final OSSubscriptionState to;

    OSSubscriptionStateChanges(OSSubscriptionState to) {
        this.to = to;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
