/*
 * Loads and shows one rewarded video at a time and reports its lifecycle to an AdsNativeHelper
 * delegate. It acts as its own load callback: loadRewardedVideoAd sets a loading flag, and
 * onAdLoaded or onAdFailedToLoad clear it, with a failure retrying at once. initVideoBaseActivity
 * must be called first, because starting a load, showing an ad and retrying all use the stored
 * activity. When an ad closes, the state is reset and the next load is requested on the UI thread.
 */
package com.util.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobRVHelper extends RewardedAdLoadCallback {

    private static final String LOGTAG = "[AdMobRVHelper]";

    private AdsNativeHelper _nativeHelperDelegate = null;
    private RewardedAd mRewardedVideoAd = null;
    /**
     * Stops overlapping requests; it is true from the request until either load callback runs.
     */
    private boolean _loadingVideo = false;
    private Activity mActivity = null;

    private final String PROD_VIDEO_SOURCE = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private final String TEST_VIDEO_SOURCE = "ca-app-pub-3940256099942544/5224354917";

    public static final String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    /**
     * True from the moment show is called until the ad is reported closed; callers read it through
     * isActive.
     */
    private boolean _isActive = false;

    /**
     * True only while a loaded ad is waiting to be shown.
     */
    private boolean _canShowContent = false;

    public void initWithDelegate(AdsNativeHelper delegate)
    {
        _nativeHelperDelegate = delegate;
    }

    public void initVideoBaseActivity(Activity activity) {
        mActivity = activity;
        // Every load in this class is started through runOnUiThread of the stored activity.
        mActivity.runOnUiThread(()-> loadRewardedVideoAd());
    }

    /**
     * This object is passed as the load callback, so the result arrives at onAdLoaded or
     * onAdFailedToLoad.
     */
    private void loadRewardedVideoAd() {
        if (_loadingVideo) {
            Log.d(LOGTAG, "loadRewardedVideoAd - already loading video, aborting.");
            return;
        }

        _loadingVideo = true;

        AdRequest request = new AdRequest.Builder().build();
        RewardedAd.load(mActivity, PROD_VIDEO_SOURCE, request, this);
    }

    /**
     * Returns true only when an ad is loaded and no load is running. If neither holds and an
     * activity is stored, it requests a load as a side effect and returns false, so a later call
     * may succeed.
     */
    public boolean canPlayAd()
    {
        try {
            if (_loadingVideo) {
                return false;
            }

            if (_canShowContent) {
                return true;
            }

            if (mActivity != null) {
                mActivity.runOnUiThread(() -> loadRewardedVideoAd());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When no ad is ready, the delegate gets onAdOpenFailed instead of any show. Otherwise the
     * reward listener and the dismissal callback both lead to onRewardedVideoAdClosed, and the
     * _isActive check makes sure only the first of them reports.
     */
    public void playAd() {
        if (canPlayAd()) {
            _isActive = true;

            mRewardedVideoAd.show(mActivity, rewardItem -> {
                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();
                Log.d(LOGTAG, String.format("The user earned the reward - rewardAmount: %d, rewardType: %s", rewardAmount, rewardType));
                onRewarded(rewardItem);
            });

            mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(LOGTAG, "Ad was shown.");
                    onRewardedVideoAdOpened();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Ad failed to display.
                    Log.e(LOGTAG,"Ad failed to show. " + adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(LOGTAG, "Ad was dismissed.");
                    // After a reward the ad was already reported closed (not interrupted).
                    if (_isActive) {
                        onRewardedVideoAdClosed(true);
                    }
                }
            });

            // Cleared right after show so that a second playAd cannot pass canPlayAd before the
            // next load completes.
            _canShowContent = false;

        } else {
            if (_nativeHelperDelegate != null) {
                _nativeHelperDelegate.onAdOpenFailed();
            }
        }
    }

    public boolean isActive() {
        return _isActive;
    }

    public void onRewardedVideoAdOpened() {
        Log.d(LOGTAG, "onRewardedVideoAdOpened");
        if (_nativeHelperDelegate != null) {
            _nativeHelperDelegate.onAdOpened();
        }
        // Drops the shown ad; canPlayAd depends on _canShowContent, which playAd has already
        // cleared, not on this field.
        mRewardedVideoAd = null;
    }

    /**
     * State is reset first, then the delegate is told, then the next ad is requested. Called once
     * per shown ad: from onRewarded with false, or from a dismissal without reward with true.
     */
    public void onRewardedVideoAdClosed(Boolean interrupted) {
        _isActive = false;
        mRewardedVideoAd = null;
        if (_nativeHelperDelegate != null) {
            _nativeHelperDelegate.onAdClosed(interrupted);
        }
        // Requests the next ad; mActivity is set here, because an ad can only have been shown
        // after initVideoBaseActivity stored it.
        mActivity.runOnUiThread(()-> loadRewardedVideoAd());
    }

    /**
     * Treats earning the reward as the end of the ad and reports it as not interrupted.
     */
    public void onRewarded(RewardItem reward) {
        onRewardedVideoAdClosed(false);
    }

    // Ad request callback

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        // Stores the ad before setting _canShowContent, so canPlayAd never reports true while the
        // field is still empty.
        this.mRewardedVideoAd = rewardedAd;
        _canShowContent = true;
        _loadingVideo = false;
        Log.d(LOGTAG, "Ad was loaded. Adapter: " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Clears both flags and immediately requests again, so loading repeats until one request
        // succeeds.
        Log.e(LOGTAG, "error: Ad failed to load - " + loadAdError.getMessage() + "error code: " + loadAdError.getCode());
        _canShowContent = false;
        _loadingVideo = false;

        // Retry
        mActivity.runOnUiThread(()-> loadRewardedVideoAd());
    }
}
