/*
 * Hosts the Cocos2d-x game for Google Play builds and handles its in-app purchases. onCreate sets
 * up push, statistics, ads, the device id, the rating prompt, billing, Facebook and the deep link
 * in one try block, so a failure skips every later step. purchaseItem stores the sale context in
 * member fields and starts a billing flow for a product from the loaded SKU map. The IAPHelper
 * listener then passes each purchased product to SetProductPurchased, which sends it to
 * Tools.verifyPurchase together with those stored fields. The static instance is set in onCreate,
 * and both getInstance and the IAPHelper constructor depend on it.
 */
package com.valleto.slotbonanza;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.valleto.slotbonanza.google.IAPHelper;
import com.valleto.slotbonanza.utils.FacebookManager;
import com.valleto.slotbonanza.utils.OneSignalManager;
import com.valleto.slotbonanza.utils.Tools;
import com.valleto.slotbonanza.utils.UUIDManager;
import com.sbstrm.appirater.Appirater;
import com.util.StatisticsManager;
import com.util.ads.AdMobHelper;
import com.util.ads.AdsNativeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SlotBonanzaActivity extends Cocos2dxActivity {
    
    private static final String         TAG = "SlotBonanzaActivity";

	/**
	 * Log tag for billing errors reported by onPurchaseCompleted.
	 */
	static final String                 IABTAG = "IN-APP-BILLING";
	static final String                 KEY_DEVICEID = "uniqueID";


    private FacebookManager fbManager;
    private static SlotBonanzaActivity instance;
    /**
     * Sale context of the latest purchaseItem call, read by SetProductPurchased when a purchase
     * result arrives. Until purchaseItem runs they hold empty strings and zeros, so purchases
     * found by an owned-items query before that carry these defaults.
     */
    private String m_saleType = "";
    private String m_itemId = "";
    private long m_coinsPurchase = 0;
    private int m_gemsPurchase = 0;
    private long m_blackDiamondsPurchase = 0;
    private String m_placement = "";
    /**
     * Becomes true only when the SKU list arrives for this activity's helper. Until then, purchases
     * show a connection error and resume skips the owned-items query.
     */
    private boolean IabInitOk = false;
    
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult.
     */
    static final int                    APP_STORAGE_ACCESS_REQUEST_CODE = 501;

    /**
     * Created in onCreate for this activity, so its billing flows and callbacks use this
     * activity; its connection ends in onDestroy.
     */
    private IAPHelper iapHelper = null;
    /**
     * Handed unchanged to the IAPHelper constructor.
     */
    private static final String base64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgFYb148fQ1PUTux2XzD5kH9"+
            "NEBOhGLYXubUhvieQnymtq6QJXT0sWyQ5jcpiMgq74h+lkbxyXHIg46tBTkoBI3IdX"+
            "VVk1oO0+bUC6yyAL2VYsu30fJDXbakKzk2CbCSdcOe+cDeP/hvHXiT+PQ3lJ9CEmyjE"+
            "h/CrpApQLLbRS++voi3ClRtkG3nXJhmxiUjDvii7Qe2m7dLOBSeTBrtYD/VPxdcNFuH"+
            "GjAcTylAL5SjQ0VkpRMYEcwgLm+lYDF8x80CFY1widbu2uOwI1oVDCwWEDkKdizmF7p"+
            "x2Nt+kegf/KzsZaZu854z4HokyblHSO3+C8Qpt2KnmJVAthDFVrwIDAQAB";

    static {
        // Runs once when the class loads, before onCreate, so native methods are bound by the time
        // the Cocos2d-x activity starts.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Returns the most recent SlotBonanzaActivity to run onCreate, or null if none has.
     */
    public static SlotBonanzaActivity getInstance() {
        return instance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any request code other than 501 are ignored.
        switch (requestCode) {
            case APP_STORAGE_ACCESS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we have successfully got permissions
                }
                break;
        }
    }

    /**
     * Below API 30 it requests the read and write storage permissions when write access is not
     * granted, and the answer returns to onRequestPermissionsResult with code 501. On API 30 and
     * later it checks all-files access instead and asks through a Tools dialog.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, APP_STORAGE_ACCESS_REQUEST_CODE);
			}
        } else {
            if (!Environment.isExternalStorageManager()) {
                Tools.onShowRequestStorageManagerDialog(this);
           }
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception at any step is logged and the rest of setup is skipped; the activity stays
        // open with only the earlier steps done.
        try {

			OneSignalManager.initialize(getContext());
            
            Log.d(TAG, "onCreate");
            StatisticsManager.getInstance().onActivityCreated(this);

            StatisticsManager.getInstance().onApplicationDidFinishLaunching(this);
            Log.d(TAG, "onCreate 1");
            AdsNativeHelper.getInstance().onActivityCreated(this);
            AdMobHelper.getInstance().onActivityCreated(this);
            Log.d(TAG, "onCreate 2");
            
            // This must run before initIAPHelper, which passes getInstance() to IAPHelper; if set
            // later, the helper would receive null or an older activity.
            instance = this;
            // Lets Tools know the Google Play build is running; the Amazon activity sets "AMAZON"
            // here instead.
            Tools.activityRunning = "ANDROID";
            
            UUIDManager.getDeviceIdentifier();
            Tools.saveAdvertiseId();
            Log.d(TAG, "onCreate 3");
            
			Appirater.appLaunched(this);
            
            // setup iAP helper
            initIAPHelper();
            
            // facebook initialization
            fbManager = FacebookManager.getInstance(savedInstanceState);
            Log.d(TAG, "onCreate 4");
            // check for deep link url
            Tools.saveDeepLinkUrlInDefaults(getIntent().getDataString());
            Log.d(TAG, "onCreate 5");
            // keep screen always ON
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            Log.d(TAG, "onStart Exception - " + ex.getMessage());
            ex.printStackTrace();
        }
        
        Log.d(TAG, "onCreate End");
    }
    
    public static void displayProgressDialog() {

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries owned items on each resume once the SKU list has arrived, so purchases
        // completed while the game was in the background get processed.
        if (IabInitOk) iapHelper.getPurchasedItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both stay null when onCreate failed before setting them up.
        if (iapHelper != null) iapHelper.endConnection();
        if (fbManager != null) fbManager.stopTrackers();
        // Native shutdown runs last, after the billing connection and Facebook trackers are
        // released.
        Tools.nativeClose();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	public static String getVersionNumber() {
		return "";
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys control the music stream; this is reapplied on every key press before
        // default handling.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the SKU list once per activity: gempack1 to gempack15 and coinpack1 to coinpack26, 41
     * ids in total.
     */
    void initIAPHelper() {
        if (iapHelper == null) {
            // IDs are added gem packs first, then coin packs, for example
            // "com.valleto.slotbonanza.gempack1" through "com.valleto.slotbonanza.coinpack26".
            List<String> googlePlayItemSkus = new ArrayList<>();
            for (int i = 1; i <= 15; i++) {
                googlePlayItemSkus.add("com.valleto.slotbonanza.gempack" + i);
            }
            for (int i = 1; i <= 26; i++) {
                googlePlayItemSkus.add("com.valleto.slotbonanza.coinpack" + i);
            }
            iapHelper = new IAPHelper(SlotBonanzaActivity.getInstance(),
                    base64EncodedPublicKey,
                    new IAPHelper.IAPHelperListener() {
                        @Override
                        public void onSkuListResponse(HashMap<String, ProductDetails> googlePlaySkuDetailsHashMap) {
                            // Assigning the listener's map replaces the static skuDetailsHashMap
                            // wholesale, and setting IabInitOk unlocks purchaseItem and the query
                            // in onResume.
                            IabInitOk = true;
                            skuDetailsHashMap = googlePlaySkuDetailsHashMap;
                        }

                        @Override
                        public void onPurchasehistoryResponse(List<Purchase> purchases) {
                            // check for purchases
                            if (purchases != null) {
                                // A purchase can hold several products; each one is reported
                                // separately with the same JSON and signature.
                                for (Purchase singlePurchase : purchases) {
                                    List<String> products = singlePurchase.getProducts();
                                    for (int i = 0; i < products.size(); i++) {
                                        SetProductPurchased(products.get(i), singlePurchase.getOriginalJson(), singlePurchase.getSignature());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPurchaseCompleted(Purchase purchase, String purchaseErrorMessage) {
                            // A null purchase marks a failure or cancellation: the game is told
                            // the purchase was cancelled, and the helper's error text is shown and
                            // logged.
                            if (purchase != null) {
                                List<String> products = purchase.getProducts();
                                for (int i = 0; i < products.size(); i++) {
                                    SetProductPurchased(products.get(i), purchase.getOriginalJson(), purchase.getSignature());
                                }
                            } else {
                                // purchase is null
                                Tools.cancelledPurchase();
                                Tools.displayMessage("Google Play Purchase Error", purchaseErrorMessage);
                                Log.d(IABTAG, purchaseErrorMessage);
                            }
                        }
                    },
                    googlePlayItemSkus);
        }
    }

    /**
     * Callers pass the purchase's original JSON as orderID and its signature as purchaseToken. The
     * amount comes from Tools for the item id, and the other arguments are the fields stored by
     * the last purchaseItem call.
     */
    void SetProductPurchased(String purchased_itemID, String orderID, String purchaseToken) {
        int purchaseAmount = Tools.getNumberOfPurchaseItem(purchased_itemID);
        Tools.verifyPurchase(orderID, purchaseToken, purchased_itemID, purchaseAmount, m_saleType, m_placement, m_coinsPurchase, m_gemsPurchase, m_blackDiamondsPurchase);
    }

    /**
     * Static and empty at first, so lookups return null until onSkuListResponse replaces it.
     */
    private static HashMap<String, ProductDetails> skuDetailsHashMap = new HashMap<String, ProductDetails>();
    /**
     * Has three outcomes: before the SKU list arrives it shows a connection error; for an id
     * missing from the map it reports PURCHASE_FAILED; otherwise it stores the sale context and
     * starts the billing flow.
     */
    public void purchaseItem(String itemId, final String saleType, final String placement, final long coinsPurchase, final int gemsPurchase, final long blackDiamondsPurchase) {
        Log.d(TAG, "[SB purchaseItem] --> " + itemId + " | coinAmount: " + String.valueOf(coinsPurchase)
                + ", gemAmount: " + String.valueOf(gemsPurchase) + ", blackDiamondsAmount: " + String.valueOf(blackDiamondsPurchase));
        if (IabInitOk) {

            // For example, "com.valleto.slotbonanza.coinpack3" is found only if the store returned
            // details for it; an id outside the 41 requested always gives null.
            ProductDetails productDetails = skuDetailsHashMap.get(itemId);

            if (productDetails != null) {
                try {

                    // These fields are set before the billing flow starts because the completion
                    // callback reads them through SetProductPurchased; a later purchaseItem call
                    // overwrites them.
                    m_itemId = itemId;
                    m_saleType = saleType;
                    m_coinsPurchase = coinsPurchase;
                    m_gemsPurchase = gemsPurchase;
                    m_blackDiamondsPurchase = blackDiamondsPurchase;
                    m_placement = placement;

                    iapHelper.launchBillingFLow(productDetails);

                    Log.d(TAG, "[purchaseItem] purchaseItem End");
                } catch (Exception e) {
                    Log.d(TAG, "[purchaseItem] Exception - " + e.getMessage());
                    e.printStackTrace();
                    // If starting the flow throws, the game is told the purchase was cancelled,
                    // while the fields above keep the new values.
                    Tools.cancelledPurchase();
                }

            } else {
                // the requested product is not among the loaded product details
                Tools.reportSBEvent("PURCHASE_FAILED", "parameters={\"errorMessage\":\"BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE\",\"item_id\":\"" + itemId + "\"}");
            }

        } else {
            // Reached whenever the SKU list has not yet arrived.
            Log.d(TAG, "[purchaseItem] mService is null");
            Tools.displayMessage("Server Connection Error", "Please check your internet connection or try again later.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "onActivityResult - onActivityMethod Begin");
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every activity result goes to FacebookManager once it exists.
        if (fbManager != null) fbManager.activityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onLowMemory() {
        // For example, if Tools.getAvailableMemory() returns 120, the reported message is
        // "Available Memory - 120MB".
        String message = "Available Memory - " + String.valueOf(Tools.getAvailableMemory()) + "MB";
        Tools.reportSBEvent("ON_LOW_MEMORY", "parameters={\"message\":\"" + message + "\"}");
        Log.d(TAG, "onLowMemory");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
    
}
