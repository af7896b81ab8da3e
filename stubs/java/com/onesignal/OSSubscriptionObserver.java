// Stand-in for the OneSignal SDK's OSSubscriptionObserver: told when this device's push
// subscription changes.
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
