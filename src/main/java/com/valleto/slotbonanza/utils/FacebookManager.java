/*
 * Bridges the Facebook SDK and the Cocos2d-x game through a single lazily created instance. The
 * constructor picks the running game activity from Tools.activityRunning. If the SDK is already
 * initialized, it also creates the callback manager, starts the token and profile trackers, and
 * registers the login callback. Login and logout outcomes go back to native code through
 * facebookIdChange and connectionStatusUpdate, using the statuses "LOGIN", "CANCELED" and
 * "LOGOUT". The activity must forward onActivityResult through activityResult, or the login and
 * share callbacks never fire. The static report methods turn a JSON string into a Bundle and log
 * it with AppEventsLogger.
 */
package com.valleto.slotbonanza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.valleto.slotbonanza.SlotBonanzaActivity;
import com.valleto.slotbonanza.SlotBonanzaAmazonActivity;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	private static final String TAG = "FacebookManager";

	/**
	 * Built by whichever getInstance overload is called first; the other overload then returns the
	 * same object.
	 */
	private static FacebookManager instance = null;
	/**
	 * Set only when the Bundle overload creates the instance; later calls ignore their argument.
	 */
	private static Bundle savedInstance = null;
	/**
	 * Stays null if activityRunning is neither "ANDROID" nor "AMAZON", or if the chosen activity
	 * has no instance yet; loginFB and postImage use it without a check.
	 */
	private Cocos2dxActivity mActivity = null;
	/**
	 * This field and both trackers are set only when the SDK was initialized at construction, and
	 * activityResult and stopTrackers rely on that.
	 */
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	private SharePhotoContent photoContent = null;

	private static final String EMAIL_PERMISSION = "email";
	private static final String PROFILE_PERMISSION = "public_profile";
	private static final String FRIENDS_PERMISSION = "user_friends";
	private static final String PERMISSIONS = "/me/permissions";
	private static final String SCORES = "/me/scores";

	public static final String FACEBOOK_DID_LOGIN_NOTIF = "FACEBOOK_DID_LOGIN";
	public static final String FACEBOOK_DID_LOGOUT_NOTIF = "FACEBOOK_DID_LOGOUT";
	public static final String FACEBOOK_SEND_GIFT_CALLBACK = "FACEBOOK_SEND_GIFT_CALLBACK";
	public static final String FACEBOOK_GOT_FACEBOOK_DETAILS = "FACEBOOK_GOT_FACEBOOK_DETAILS";

	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;

	public static final String OPEN_APP_LINK_URL = "http://games.example/mobile/openyourappfb.php";

	/**
	 * The three native methods are implemented in the game's native library and reached through
	 * JNI.
	 */
	public native void facebookIdChange(String id);

	public native void connectionStatusUpdate(String status);

	public native void reportSBEvent(String name, String params);

	public static FacebookManager getInstance() {
		if (instance == null) {
			instance = new FacebookManager();
		}
		return instance;
	}

	public static FacebookManager getInstance(Bundle savedInstance) {
		if (instance == null) {
			instance = new FacebookManager();
			FacebookManager.savedInstance = savedInstance;
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public FacebookManager() {
		// Two separate exact-string checks, so at most one activity is chosen.
		if (Tools.activityRunning.equals("ANDROID")) {
			mActivity = SlotBonanzaActivity.getInstance();
			if (mActivity == null) {
				Log.e(TAG, "SlotBonanzaActivity instance is null");
			}
		}
		if (Tools.activityRunning.equals("AMAZON")) {
			mActivity = SlotBonanzaAmazonActivity.getInstance();
			if (mActivity == null) {
				Log.e(TAG, "SlotBonanzaAmazonActivity instance is null");
			}
		}

		// Tracking is set up once here; if the SDK initializes after this object exists, it is
		// never set up.
		if (FacebookSdk.isInitialized()) {

			FacebookSdk.setAutoLogAppEventsEnabled(true);

			initFacebookTracking();
		}
	}

	private void initFacebookTracking() {
		callbackManager = CallbackManager.Factory.create();

		// Both tracker overrides are empty, so changes are not pushed anywhere; the current state
		// is read on demand through AccessToken and Profile.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
					AccessToken currentAccessToken) {

			}
		};

		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			}
		};

		accessTokenTracker.startTracking();
		profileTracker.startTracking();

		initFacebookLoginTracking();

	}

	private void initFacebookLoginTracking() {
		// Registered on the shared LoginManager with this instance's callbackManager, so results
		// only arrive through activityResult.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The flow goes on only when public_profile is among the permissions
						// granted in this login; otherwise no status at all reaches native code,
						// not even CANCELED.
						boolean hasProfilePermission = false;
						for (String permission : loginResult.getRecentlyGrantedPermissions()) {
							if (permission.compareTo(PROFILE_PERMISSION) == 0) {
								hasProfilePermission = true;
							}
						}
						if (hasProfilePermission) {
							Log.d(TAG, "Login To Facebook: Success");
							// The Me request checks the new token with the Graph API before the
							// game is told of the login.
							GraphRequest request = GraphRequest.newMeRequest(
									loginResult.getAccessToken(),
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(JSONObject object,
												GraphResponse response) {
											// A Graph error is reported as "CANCELED", the same
											// status as a user cancel.
											if (response.getError() != null) {
												Log.d(TAG,
														"Login To Facebook: onCompleted - ERROR");
												Log.d(TAG, response.getError().getErrorMessage());
												connectionStatusUpdate("CANCELED");
											} else {
												Log.d(TAG,
														"Login To Facebook: onCompleted - Success");
												// The user ID is sent before the "LOGIN" status, so
												// native code already has the ID when the status
												// arrives.
												facebookIdChange(AccessToken.getCurrentAccessToken()
														.getUserId());
												connectionStatusUpdate("LOGIN");
											}
										}
									});
							request.executeAsync();
						}
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "Login To Facebook: On cancel");
						connectionStatusUpdate("CANCELED");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.e(TAG, "Login To Facebook: On Error - facebook exception");
						Log.e(TAG, exception.toString());
						connectionStatusUpdate("CANCELED");
					}
				});
	}

	/**
	 * Must be called from the activity's onActivityResult with the same arguments.
	 */
	public void activityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Computes a Base64 SHA digest of each signing certificate of the package; with several
	 * signatures, only the last one is returned. It returns "" if the package or algorithm is not
	 * found.
	 */
	public String getKeyHash(Context context) {
		String keyHash = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo("com.valleto.slotbonanza",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e("MY KEY HASH:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("FacebookManager Ex", "NO NAME");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e("FacebookManager Ex", "NO ALGORITHM");
		}
		return keyHash;
	}

	public void loginFB() {
		// Posted to the UI thread, so the connection check runs there, not at call time.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Login To Facebook: Started process");
				// Login starts unless a profile exists and the token is present and unexpired, the
				// same test as isUserConnected.
				if (!((Profile.getCurrentProfile() != null) && (AccessToken.getCurrentAccessToken() != null) && !AccessToken
						.getCurrentAccessToken().isExpired())) {
					Log.d(TAG, "Login To Facebook: starting login with read permissions");
					// NATIVE_WITH_FALLBACK uses the installed Facebook app when it can and falls
					// back to a web login otherwise.
					LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
					LoginManager.getInstance().logInWithReadPermissions(
							mActivity,
							Arrays.asList(PROFILE_PERMISSION, EMAIL_PERMISSION, FRIENDS_PERMISSION));
				} else {
					Log.d(TAG, "Login To Facebook: The user is already connected, no additional login necessary");
				}
			}
		});
	}

	public void logoutFB() {
		// "LOGOUT" is reported right after the SDK logout, with no callback involved.
		LoginManager.getInstance().logOut();
		connectionStatusUpdate("LOGOUT");
	}

	public String getAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null) {
			Log.d(TAG, "getAccessToken: token found");
			// Returns the raw token string even if it has expired; with no token, it returns "".
			return token.getToken();
		}
		return "";
	}

	public void postImage(final String path) {
		Log.d(TAG, "postImage");

		File file = new File(path);

		BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), factoryOptions);

		// A failed decode is only logged, and the null bitmap is still put into the photo.
		if (null == bitmap) {
			Log.d(TAG, "FB postImage: Image processed wrongly");
		}

		FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onCancel() {
				Log.d(TAG, "FB postImage: On cancel");
				// Each outcome calls Tools.stopLoadingProgress, so the loading indicator is
				// cleared whether the share is cancelled, fails or succeeds.
				Tools.stopLoadingProgress();
			}

			@Override
			public void onError(FacebookException e) {
				Log.d(TAG, "FB postImage: On Error - facebook exception");
				Log.e(TAG, e.toString());
				Tools.stopLoadingProgress();
			}

			@Override
			public void onSuccess(Sharer.Result result) {
				Log.d(TAG, "FB postImage: On success");
				Log.d(TAG, result.toString());
				Tools.stopLoadingProgress();
			}

		};

		SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();

		photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();

		// A new dialog is created and registered on every call, and photoContent is replaced each
		// time.
		shareDialog = new ShareDialog(mActivity);
		shareDialog.setShouldFailOnDataError(true);
		shareDialog.registerCallback(callbackManager, shareCallback);

		// The dialog is shown only when photo sharing is supported and any token exists; this test
		// does not check whether the token has expired.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			Log.d(TAG, "Can present share dialog");
			if (AccessToken.getCurrentAccessToken() != null) {
				Log.d(TAG, "User is logged in - showing share dialog");
				shareDialog.show(photoContent, ShareDialog.Mode.AUTOMATIC);
			} else {
				Log.d(TAG, "User is not logged in - need to login in order to share");
			}
		} else {
			Log.d(TAG, "Can't present share dialog");
		}
	}

	public boolean isUserConnected() {
		// True only when a profile exists and the token is present and unexpired.
		return !((Profile.getCurrentProfile() == null) || (AccessToken.getCurrentAccessToken() == null) || AccessToken
				.getCurrentAccessToken().isExpired());
	}

	private boolean hasPermission(String permission) {
		// Requires a current token; getPermissions is called on it directly.
		boolean hasPermission = isStringInSet(permission, AccessToken.getCurrentAccessToken()
				.getPermissions());
		if (hasPermission) {
			Log.d(TAG, "User has ##" + permission + "## permission");
		}
		return hasPermission;
	}

	private boolean isStringInSet(String string, Set<String> set) {
		for (String setString : set) {
			// compareTo returning 0 means the strings are equal, so this is a case-sensitive
			// linear search.
			if (string.compareTo(setString) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing if there is no activity. Any prefix before the first "{" in data is dropped, so
	 * "params={\"coins\":5}" becomes {"coins":5}. With no brace, the whole string is parsed, and a
	 * JSONException is logged instead of reporting.
	 */
	public static void reportPurchaseFB(String price, String data) {
		Activity activity = Tools.getActivityInstance();
		if (activity != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle params = new Bundle();
			String jsonStr = data;
			int startJsonIndex = jsonStr.indexOf("{");
			if (startJsonIndex != -1) {
				jsonStr = data.substring(startJsonIndex);
			}
			try {
				JSONObject jObject = new JSONObject(jsonStr);
				Iterator<String> keys = jObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jObject.optString(key);
					// Numbers are kept as numbers (5 becomes 5.0); everything else as text.
					if (jObject.opt(key) instanceof Number) {
						params.putDouble(key, jObject.optDouble(key));
						continue;
					}
					params.putString(key, value);
				}
				Log.d(TAG, "Bundle: " + params);
				// The price is taken exactly as written, so "0.99" is logged as 0.99. Non-numeric
				// text throws NumberFormatException, which is not caught here. The currency is
				// always USD.
				logger.logPurchase(new BigDecimal(price),
						Currency.getInstance("USD"), params);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException trying to report purchase FB");
			}
		}
	}

	/**
	 * Same prefix stripping and Bundle conversion as reportPurchaseFB, with numbers stored as
	 * doubles. The event is logged under the given name, and nothing is logged if parsing fails.
	 */
	public static void reportEventFB(String name, String data) {
		Activity activity = Tools.getActivityInstance();
		if (activity != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			Bundle params = new Bundle();

			String jsonStr = data;
			int startJsonIndex = jsonStr.indexOf("{");
			if (startJsonIndex != -1) {
				jsonStr = data.substring(startJsonIndex);
			}
			try {
				JSONObject jObject = new JSONObject(jsonStr);
				Iterator<String> keys = jObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = jObject.optString(key);
					if (jObject.opt(key) instanceof Number) {
						params.putDouble(key, jObject.optDouble(key));
						continue;
					}
					params.putString(key, value);
				}
				Log.d(TAG, "Bundle: " + params);
				logger.logEvent(name, params);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException trying to report event FB");
			}
		}
	}

	/**
	 * Stops both trackers started in initFacebookTracking; they are not restarted anywhere in this
	 * class.
	 */
	public void stopTrackers() {
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}

	/**
	 * Logs the named event with no parameters, and only when an activity is available.
	 */
	public static void reportEventFB(String name) {
		Activity activity = Tools.getActivityInstance();
		if (activity != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			logger.logEvent(name);
		}
	}
}
