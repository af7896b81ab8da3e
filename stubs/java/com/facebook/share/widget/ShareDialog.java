// Stand-in for the Facebook SDK's ShareDialog (a sign-in service is not rebuilt). show starts the
// activity for action "com.facebook.action.SHARE" with request code 0xFB02; its result comes back
// through the CallbackManager: RESULT_OK -> onSuccess with the extra "post_id" (or null),
// RESULT_CANCELED -> onCancel, others -> onError. Content without a photo bitmap is a data error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    private static final String SHARE_ACTION = "com.facebook.action.SHARE";
    private static final int SHARE_REQUEST_CODE = 0xFB02;
    private static final String EXTRA_POST_ID = "post_id";

    /**
     * Only AUTOMATIC exists in this stub; the SDK's ShareDialog.Mode also has NATIVE, WEB and
     * FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;
    private boolean shouldFailOnDataError = false;
    private FacebookCallback<Sharer.Result> callback = null;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only SharePhotoContent is reported as showable here; the SDK's canShow also accepts other
     * content types, such as ShareLinkContent.
     */
    public static boolean canShow(Class<?> contentType) {
        return SharePhotoContent.class.equals(contentType);
    }

    public void setShouldFailOnDataError(boolean shouldFailOnDataError) {
        this.shouldFailOnDataError = shouldFailOnDataError;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerHandler(SHARE_REQUEST_CODE,
                new CallbackManagerImpl.ResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        onShareResult(resultCode, data, callback);
                    }
                });
    }

    public void show(SharePhotoContent content, Mode mode) {
        String dataError = findDataError(content);
        if (dataError != null) {
            Log.d(TAG, "share content: " + dataError);
            if (shouldFailOnDataError) {
                failLater(dataError);
                return;
            }
        }
        // The mode is only logged here, whereas the SDK uses it to choose between the native app,
        // web and feed dialogs.
        Log.d(TAG, "showing share dialog (" + mode + ")");
        activity.startActivityForResult(new Intent(SHARE_ACTION), SHARE_REQUEST_CODE);
    }

    private static String findDataError(SharePhotoContent content) {
        if (content == null || content.getPhotos().isEmpty()) {
            return "no photo to share";
        }
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null) {
                return "a photo has no bitmap";
            }
        }
        return null;
    }

    private void failLater(final String message) {
        final FacebookCallback<Sharer.Result> failedCallback = callback;
        if (failedCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failedCallback.onError(new FacebookException(message));
            }
        });
    }

    private static void onShareResult(int resultCode, Intent data, FacebookCallback<Sharer.Result> callback) {
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Share failed with result code " + resultCode));
        }
    }
}
