/*
 * Starts the Mobile Ads SDK with the activity. Once the SDK reports that initialization is
 * complete, it hands that activity to the rewarded-video helper so the helper starts loading an
 * ad. The singleton builds that helper in its constructor, so getAdMobRVHelper returns the same
 * non-null object for the life of the instance. isInitialized becomes true only inside the
 * completion callback.
 */
package com.util.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

public class AdMobHelper {

    private static AdMobHelper _instance;
    private boolean _initialized = false;

    public static AdMobHelper getInstance() {
        if (_instance == null) {
            _instance = new AdMobHelper();
        }
        return _instance;
    }

    // --- RewardedVideo Ad operation ---
    private AdMobRVHelper _adMobRVHelper = null;
    public AdMobRVHelper getAdMobRVHelper() {
        return _adMobRVHelper;
    }

    private AdMobHelper() {
        _adMobRVHelper = new AdMobRVHelper();
    }

    public void onApplicationDidFinishLaunching(Context context) {
    }

    public boolean isInitialized() {
        return _initialized;
    }

    /**
     * Exceptions thrown by initialize itself are printed and swallowed, leaving the flag false.
     * The completion callback runs later, and only then does loading start and the flag become
     * true.
     */
    private void initAdMob(Activity activity, String test_devise) {
        try {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("AdMobHelper", "initAdMob --> initialization complete!");
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                    }
                    _adMobRVHelper.initVideoBaseActivity(activity);
                    _initialized = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every created activity starts initialization again with that activity, which the
     * rewarded-video helper will then store.
     */
    public void onActivityCreated(Activity activity)
    {
        initAdMob(activity, "");
    }
}
