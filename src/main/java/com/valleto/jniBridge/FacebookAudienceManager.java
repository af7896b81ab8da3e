/*
 * Each interstitial and rewarded-video call here only writes a debug log line naming the
 * placement, and hasRewardedVideo always reports false. setFacebookAudienceManager stores the
 * activity in a static field, so one activity is shared by the whole class.
 */
package com.valleto.jniBridge;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookAudienceManager
{
    private static final String TAG = "FacebookAudienceManager";

    /**
     * Static, so each call to setFacebookAudienceManager replaces the activity stored by the
     * previous one.
     */
    private static Cocos2dxActivity mActivity = null;

    public static void setFacebookAudienceManager(Cocos2dxActivity activity)
    {
        mActivity = activity;
    }

    public static void cacheInterstitial(String placement)
    {
        Log.d(TAG, "cacheInterstitial(" + placement + ")");
    }

    public static void showInterstitial(String placement)
    {
        Log.d(TAG, "showInterstitial(" + placement + ")");
    }

    public static void cacheRewardedVideo(String placement)
    {
        Log.d(TAG, "cacheRewardedVideo(" + placement + ")");
    }

    public static void showRewardedVideo(String placement)
    {
        Log.d(TAG, "showRewardedVideo(" + placement + ")");
    }

    public static boolean hasRewardedVideo(String placement)
    {
        Log.d(TAG, "hasRewardedVideo(" + placement + ") --> false" );
        return false;
    }

    public static void DestroyAllAds()
    {
    }

    private static void verifyPlacementMaps()
    {
    }
}
