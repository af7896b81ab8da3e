/*
 * Every ad request here only writes a debug log line naming the location and does nothing else.
 * Both availability checks return false, so callers never see an interstitial or rewarded video as
 * ready. The class holds no state beyond its log tag.
 */
package com.valleto.jniBridge;

import android.util.Log;

public class ChartboostManager
{
	private static final String TAG = "ChartboostManager";
	
	 // Chartboost
	public static void cacheInterstitial(String location) {
		Log.d(TAG, "cacheInterstitial(" + location + ")");
    }

    public static void showInterstitial(String location) {
    	Log.d(TAG, "showInterstitial(" + location + ")");
    }

    public static boolean hasInterstitial(String location) {
    	Log.d(TAG, "hasInterstitial(" + location + ") --> false");
    	return false;
    }
    
    public static void cacheRewardedVideo(String location)
    {
        Log.d(TAG, "cacheRewardedVideo(" + location + ")");
    }
    
    public static void showRewardedVideo(String location)
    {
        Log.d(TAG, "showRewardedVideo(" + location + ")");
    }
    
    public static boolean hasRewardedVideo(String location)
    {
        Log.d(TAG, "hasRewardedVideo(" + location + ") --> false" );
        return false;
    }
    
 	/**
 	 * Unlike the static request methods, this callback is an instance method, so it needs a
 	 * ChartboostManager object to be called on.
 	 */
 	public void didCacheRewardedVideo(String location){
 		Log.d(TAG, "didCacheRewardedVideo " + location);
     }
}
