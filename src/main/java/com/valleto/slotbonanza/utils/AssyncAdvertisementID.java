/*
 * Fetches the Google Play advertising ID on a background thread and stores it in the Cocos2d-x
 * key-value store under "advertiseID". doInBackground returns the ID, or an empty string when the
 * lookup throws or gives no info. onPostExecute runs on the UI thread and writes only a non-empty
 * result, so a failed lookup leaves any earlier stored ID in place.
 */
package com.valleto.slotbonanza.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AssyncAdvertisementID extends AsyncTask<Context, Void, String> {
	
	private static final String TAG = "AdvertiseID";
	
	private Context mContext = null;
	
	@Override
	protected String doInBackground(Context... params) {
		// The caller must pass a Context as the first argument to execute.
		mContext = params[0];
	    AdvertisingIdClient.Info adInfo = null;
		try {
	        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
	     } catch (IOException e) {
	    	 Log.e(TAG, "IOException --> " + e.toString());
	     } catch (GooglePlayServicesNotAvailableException e) {
	    	 Log.e(TAG, "GooglePlayServicesNotAvailableException --> " + e.toString());
	     } catch (IllegalStateException e) {
	    	 Log.e(TAG, "IllegalStateException --> " + e.toString());
	     } catch (GooglePlayServicesRepairableException e) {
	    	 Log.e(TAG, "GooglePlayServicesRepairableException --> " + e.toString());
	     }
		 if (adInfo != null) {
			 return adInfo.getId();
		 }
		// The empty string is the failure marker that onPostExecute checks.
		return "";
	}

	  protected void onProgressUpdate(Void values) {}

	 @Override
	  protected void onPostExecute(String result) {
		Log.d(TAG, result);
		if (!result.equals(""))
			Cocos2dxHelper.setStringForKey("advertiseID", result);
	}

}
