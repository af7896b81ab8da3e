/*
 * Hosts the Cocos2d-x game for Amazon Appstore builds and runs purchases through Amazon's
 * PurchasingService. onCreate sets the static instance, marks Tools.activityRunning as "AMAZON",
 * creates an InAppObserver and registers it with PurchasingService using the application context,
 * then sets up Facebook, the deep link, keep-screen-on and push. purchaseItem writes the sale
 * context both to Cocos2dxHelper key-value storage and to public fields, then starts the purchase
 * and records its request id. onResume requests user data and purchase updates, and the static
 * purchaseFulfilled and onPurchaseUpdatesResponseAfterFinishLaunching let other code finish
 * purchases.
 */
package com.valleto.slotbonanza;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.valleto.slotbonanza.amazon.InAppObserver;
import com.valleto.slotbonanza.utils.FacebookManager;
import com.valleto.slotbonanza.utils.OneSignalManager;
import com.valleto.slotbonanza.utils.Tools;
import com.valleto.slotbonanza.utils.UUIDManager;
import com.sbstrm.appirater.Appirater;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class SlotBonanzaAmazonActivity extends Cocos2dxActivity {
    
    private static final String TAG = "SB_AMAZON";

    
	private FacebookManager fbManager;
	private static SlotBonanzaAmazonActivity instance;
    /**
     * Keys in Cocos2dxHelper storage that keep the last purchase's context; isDuringAPurchase is
     * set true whenever a purchase starts.
     */
    public static final String lastPurchaseSaleType = "lastPurchaseSaleType";
    public static final String lastPurchasePlacement = "lastPurchasePlacement";
    public static final String lastPurchaseCoins = "lastPurchaseCoins";
    public static final String lastPurchaseGems = "lastPurchaseGems";
    public static final String lastPurchaseBlackDiamonds = "lastPurchaseBlackDiamonds";
    public static final String isDuringAPurchase = "isDuringAPurchase";
    
    /**
     * Values stored under lastPurchaseSaleType: the generic one unless the sale type is COIN_STORE
     * or VIP_COIN_STORE.
     */
    public static final String exitGameAfterPurchase = "EXIT_GAME_AFTER_PURCHASE";
    public static final String exitGameAfterPurchaseFromCoinStore = "EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE";
    public static final String exitGameAfterPurchaseFromVipCoinStore = "EXIT_GAME_AFTER_PURCHASE_FROM_VIP_COIN_STORE";
	
    /**
     * Static and replaced on each onCreate; onPurchaseUpdatesResponseAfterFinishLaunching uses it,
     * so onCreate must have run first.
     */
    private static InAppObserver inAppObserver;
    public String m_saleType;
    public String m_placement;
    public long m_coinsPurchased;
    public int m_gemsPurchased;
    public long m_blackDiamondsPurchased;
    /**
     * Set by purchaseItem to the same values as the matching purchased fields.
     */
    public long m_coinAmount;
    public int m_gemAmount;
    public long m_blackDiamondsAmount;
    
    private static final String base64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgFYb148fQ1PUTux2XzD5kH9"+
            "NEBOhGLYXubUhvieQnymtq6QJXT0sWyQ5jcpiMgq74h+lkbxyXHIg46tBTkoBI3IdX"+
            "VVk1oO0+bUC6yyAL2VYsu30fJDXbakKzk2CbCSdcOe+cDeP/hvHXiT+PQ3lJ9CEmyjE"+
            "h/CrpApQLLbRS++voi3ClRtkG3nXJhmxiUjDvii7Qe2m7dLOBSeTBrtYD/VPxdcNFuH"+
            "GjAcTylAL5SjQ0VkpRMYEcwgLm+lYDF8x80CFY1widbu2uOwI1oVDCwWEDkKdizmF7p"+
            "x2Nt+kegf/KzsZaZu854z4HokyblHSO3+C8Qpt2KnmJVAthDFVrwIDAQAB";
    
	/**
	 * Store type recorded with every request id; it is the only type stored.
	 */
	private static final String COINS = "coins";
    /**
     * Maps each purchase request id to its store type; it is null until onCreate runs.
     */
    public Map<String, String> requestIds;

    static {
        System.loadLibrary("cocos2dcpp");
    }
   
    public static SlotBonanzaAmazonActivity getInstance() {
		return instance;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        instance = SlotBonanzaAmazonActivity.this;
        Tools.activityRunning = "AMAZON";
        Tools.getInstance();
        
        UUIDManager.getDeviceIdentifier();
        // A new map on each onCreate, so request ids from an earlier instance are not kept.
        requestIds = new HashMap<String, String>();
        
        //initialize observer
        inAppObserver = new InAppObserver(this);
        
        //pass observer to the market
        PurchasingService.registerListener(this
                .getApplicationContext(), inAppObserver);

        Appirater.appLaunched(this);

		fbManager = FacebookManager.getInstance(savedInstanceState);
        
        // check for deep link url
        Tools.saveDeepLinkUrlInDefaults(getIntent().getDataString());
        // keep screen always ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        OneSignalManager.initialize(getContext());

    }
    
    @Override
	public void onStart() {
		super.onStart();
	}
	
    @Override
    public void onResume() {
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        super.onResume();
        PurchasingService.getUserData();
        // Passing false asks only for updates since the last sync rather than the full purchase
        // history.
        PurchasingService.getPurchaseUpdates(false);    
        
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fbManager.stopTrackers();
		Tools.nativeClose();
    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult - onActivityMethod Begin");
        fbManager.activityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
    
    @Override
    public void onLowMemory() {
        String message = "Available Memory - " + String.valueOf(Tools.getAvailableMemory()) + "MB";
        Tools.reportSBEvent("ON_LOW_MEMORY", "parameters={\"message\":\"" + message + "\"}");
        Log.d(TAG, "onLowMemory");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return super.onKeyDown(keyCode, event);
    }
   
    /**
     * Needs a non-null saleType, since equals is called on it. It sets the purchase flag, stores
     * the sale type, placement and amounts, then starts the Amazon purchase and records its
     * request id under COINS.
     */
    public void purchaseItem(final String itemId, String saleType, final String placement, final long coinsPurchased, final int gemsPurchased, final long blackDiamondsPurchased) {
        Log.d(TAG, "[Amazon purchaseItem] --> " + itemId + " | coinAmount: " + String.valueOf(coinsPurchased)
                + ", gemAmount: " + String.valueOf(gemsPurchased) + ", blackDiamondsAmount: " + String.valueOf(blackDiamondsPurchased));
        
        // set isDuringAPurchase -> true
        Cocos2dxHelper.setBoolForKey(isDuringAPurchase, true);
        
        // set the sale type
        m_saleType = saleType;
        // The generic value is written first and overwritten only for the two store types; for
        // example "COIN_STORE" ends as EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE and "BANNER" stays
        // EXIT_GAME_AFTER_PURCHASE.
        Cocos2dxHelper.setStringForKey(lastPurchaseSaleType, exitGameAfterPurchase);
        if (m_saleType.equals("COIN_STORE")) {
        	Cocos2dxHelper.setStringForKey(lastPurchaseSaleType, exitGameAfterPurchaseFromCoinStore);
        } else if (m_saleType.equals("VIP_COIN_STORE")) {
        	Cocos2dxHelper.setStringForKey(lastPurchaseSaleType, exitGameAfterPurchaseFromVipCoinStore);
        }
        
        m_placement = placement;
        Cocos2dxHelper.setStringForKey(lastPurchasePlacement, placement);
        
        m_coinsPurchased = coinsPurchased;
       	Cocos2dxHelper.setLongForKey(lastPurchaseCoins, coinsPurchased);

        m_gemsPurchased = gemsPurchased;
        Cocos2dxHelper.setIntegerForKey(lastPurchaseGems, gemsPurchased);

        m_blackDiamondsPurchased = blackDiamondsPurchased;
        Cocos2dxHelper.setLongForKey(lastPurchaseBlackDiamonds, blackDiamondsPurchased);
        
        m_coinAmount = coinsPurchased;
        m_gemAmount = gemsPurchased;
        m_blackDiamondsAmount = blackDiamondsPurchased;
        
        // store coins
        storeRequestId(PurchasingService.purchase(itemId).toString(), COINS);
    }
    
    /**
     * Putting an id that is already present replaces its earlier store type.
     */
    private void storeRequestId(final String requestId, final String storeType) {
        requestIds.put(requestId, storeType);
    }

    /**
     * Tells Amazon that the given purchase was FULFILLED; it does not remove the id from
     * requestIds.
     */
    public static void purchaseFulfilled(String requestId) {
        Log.d(TAG, requestId + " purchase fulfilled");
        PurchasingService.notifyFulfillment(requestId, FulfillmentResult.FULFILLED);
    }
    
    /**
     * Passes the call to the observer created in onCreate.
     */
    public static void onPurchaseUpdatesResponseAfterFinishLaunching() {
        inAppObserver.onPurchaseUpdatesResponseAfterFinishLaunching();
    }
    
}
