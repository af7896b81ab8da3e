// Stand-in for the Amazon purchasing SDK's user data (not served; a billing service is not
// rebuilt): the store's id for the signed-in user.
package com.amazon.device.iap.model;

public final class UserData {

    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
