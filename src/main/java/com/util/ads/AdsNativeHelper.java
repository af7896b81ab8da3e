/*
 * Passes ad requests from native code to the rewarded-video helper and sends ad events back
 * through the native methods declared here. The static play entry points run on the stored
 * activity's UI thread, while the can-play checks answer on the caller's thread. Both paths end in
 * AdMobRVHelper. onActivityCreated stores the activity and registers this object as the helper's
 * delegate, so it must run before play requests do anything and before any ad events reach native
 * code.
 */
package com.util.ads;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class AdsNativeHelper {

    // region Singleton
    private static AdsNativeHelper instance;

    public static AdsNativeHelper getInstance() {
        if (instance == null) {
            instance = new AdsNativeHelper();
        }
        return instance;
    }

    /**
     * Holds the current activity weakly; it is replaced on each create and cleared only when the
     * matching activity is destroyed.
     */
    private WeakReference<Activity> activityWeakReference = new WeakReference(null);

    private AdsNativeHelper() {

    }
    // endregion

    private void  performOnUIThread(Runnable r) {
        // Drops the runnable when no activity is stored, so play requests made before
        // onActivityCreated or after the destroy are lost with no callback at all.
        if (activityWeakReference != null) {
            Activity a = activityWeakReference.get();
            if (a != null) {
                a.runOnUiThread(r);
            }
        }
    }

    public static void nativeShowOfferWall() {
        AdsNativeHelper.getInstance().performOnUIThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static boolean nativeCanShowOfferWall() {
        return false;
    }

    /**
     * Showing is posted to the activity's UI thread; if no activity is stored, nothing happens and
     * no failure is reported.
     */
    public static void nativePlayVideoAd() {
        AdsNativeHelper.getInstance().performOnUIThread(new Runnable() {
            public void run() {
                AdsNativeHelper.getInstance().playVideoAd();
            }
        });
    }

    /**
     * Can start a load as a side effect when no ad is ready, through canPlayAd.
     */
    public static boolean nativeCanPlayVideoAd() {
        return AdsNativeHelper.getInstance().canPlayVideoAd();
    }

    /**
     * Returns false when AdMobHelper holds no helper; otherwise it defers to canPlayAd, which may
     * request a load.
     */
    public boolean canPlayVideoAd() {
        AdMobRVHelper helper = AdMobHelper.getInstance().getAdMobRVHelper();
        return helper != null && helper.canPlayAd();
    }

    private void playVideoAd() {
        AdMobRVHelper helper = AdMobHelper.getInstance().getAdMobRVHelper();
        // playAd checks canPlayAd itself and reports onAdOpenFailed when no ad is ready.
        if (helper != null) {
            helper.playAd();
        }
    }

    /**
     * Follows the same path as nativePlayVideoAd, through playAd and then playVideoAd.
     */
    public static void nativePlayAd() {
        AdsNativeHelper.getInstance().performOnUIThread(new Runnable() {
            public void run() {
                AdsNativeHelper.getInstance().playAd();
            }
        });
    }

    public static boolean nativeCanPlayAd() {
        return AdsNativeHelper.getInstance().canPlayAd();
    }

    public boolean canPlayAd() {
        return canPlayVideoAd();
    }

    private void playAd() {
        playVideoAd();
    }

    // toJNI

    public void onAdOpened() {
        // Each callback from here forwards directly to its native function on whatever thread the
        // helper calls it from.
        jniOnAdOpened();
    }

    public void onAdOpenFailed() { jniOnAdOpenFailed(); }

    public void onAdClosed(boolean interupted) {
        jniOnAdClosed(interupted);
    }

    public void onOfferWallRewardReceived(int reward) {
        jniOnOfferWallRewardReceived(reward);
    }

    public void onOfferWallOpened() { jniOnOfferWallOpened(); }

    public void onOfferWallClosed() { jniOnOfferWallClosed(); }

    public static native void jniOnAdOpened();
    public static native void jniOnAdOpenFailed();
    public static native void jniOnAdClosed(boolean isInterrupted);
    public static native void jniOnOfferWallRewardReceived(int num);
    public static native void jniOnOfferWallOpened();
    public static native void jniOnOfferWallClosed();

    // --- Activity lifecycle ---

    public void onActivityCreated(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        // AdMobHelper builds the helper in its constructor, so it is non-null here; each created
        // activity re-registers this object as its delegate.
        AdMobHelper.getInstance().getAdMobRVHelper().initWithDelegate(this);
    }

    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the one stored.
        if (activityWeakReference.get() == activity) {
            // After clearing, play requests are dropped until another activity is created.
            activityWeakReference.clear();
        }
    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }
}
