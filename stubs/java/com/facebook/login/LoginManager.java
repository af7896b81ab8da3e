// Stand-in for the Facebook SDK's LoginManager (a sign-in service is not rebuilt): a login starts action
// "com.facebook.action.LOGIN" (extra "permissions") for request code 0xFB01; RESULT_OK with extras "user_id"
// and "access_token" sets a current AccessToken and Profile, else onError; RESULT_CANCELED -> onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class LoginManager {

    private static final String TAG = "LoginManager";

    private static final String LOGIN_ACTION = "com.facebook.action.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    /**
     * Each token made here lasts a fixed 60 days from the login (60 × 24 × 60 × 60 × 1000 =
     * 5,184,000,000 ms). The SDK takes the expiry from the login answer.
     */
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance = null;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    /** The read permissions of the login in progress; null when none is. */
    private Set<String> pendingPermissions = null;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The behaviour is only printed in logInWithReadPermissions and never changes how the login
     * screen is chosen, unlike the SDK.
     */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerHandler(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.ResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        onLoginResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingPermissions = new HashSet<>(permissions);
        Log.d(TAG, "login (" + loginBehavior + ") asking for " + pendingPermissions);
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        Log.d(TAG, "logout");
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        Set<String> permissions = pendingPermissions;
        pendingPermissions = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Login failed with result code " + resultCode));
            return;
        }
        if (permissions == null) {
            callback.onError(new FacebookException("Login result without a login in progress"));
            return;
        }
        String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            callback.onError(new FacebookException("Login result without a user id or access token"));
            return;
        }
        // The permissions asked for count as granted, since the result carries none; the SDK reads
        // the granted ones from the login answer.
        AccessToken accessToken = new AccessToken(token, userId, permissions,
                System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(userId));
        callback.onSuccess(new LoginResult(accessToken, permissions));
    }
}
