/*
 * Receives Amazon in-app purchase callbacks for SlotBonanzaAmazonActivity and turns them into
 * server verification or failure reports through Tools. onSdkAvailable requests user data, and the
 * resulting user ID is kept for later verifications. A direct purchase response sets a flag. A
 * later purchase-updates response uses that flag with the stored isDuringAPurchase setting to
 * grant receipts whose direct response never arrived, then marks every receipt fulfilled. Updates
 * are held until the coin store has been fetched; after that,
 * onPurchaseUpdatesResponseAfterFinishLaunching must be called to process them.
 */
package com.valleto.slotbonanza.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.valleto.slotbonanza.SlotBonanzaAmazonActivity;
import com.valleto.slotbonanza.utils.Tools;

import org.cocos2dx.lib.Cocos2dxHelper;

public class InAppObserver implements PurchasingListener
{
	private static final String TAG = "Amazon-IAP";
	/**
	 * Activity whose requestIds map and sale-context fields (sale type, placement, coin, gem and
	 * black diamond amounts) are read here, and refilled when missing.
	 */
	private final SlotBonanzaAmazonActivity baseActivity;
	/**
	 * Null until a SUCCESSFUL user data response arrives; until then verifications are sent with a
	 * null user ID.
	 */
	private String m_userID;
	/**
	 * Latest updates response, kept so it can be processed later when the coin store was not yet
	 * fetched on arrival.
	 */
	private PurchaseUpdatesResponse m_purchaseUpdatesResponse;
	/**
	 * True once a direct purchase response arrives; reset only after a SUCCESSFUL updates
	 * response, so it decides whether updates must grant receipts themselves.
	 */
	private boolean alreadyGotPurchaseResponse;
	
	public InAppObserver(SlotBonanzaAmazonActivity activity) {
        baseActivity = activity;
		alreadyGotPurchaseResponse = false;
    }

	private void onPurchaseSucceeded(Receipt receipt) {
        Log.d(TAG, "SUCCESSFUL Purchase, receipt id = " + receipt.getReceiptId());

        // Stays 0 for entitlements and subscriptions; only consumable SKUs are mapped to an item
        // number by Tools.
        int itemIndex = 0;

        switch (receipt.getProductType())
        {
            case CONSUMABLE:
                itemIndex = Tools.getNumberOfPurchaseItem(receipt.getSku());
                break;

            default:
                break;
        }

        printReceipt(receipt);

        // If either sale type or placement is null, all five values, amounts included, are
        // replaced by the last purchase saved in Cocos2dx storage, defaulting to empty strings and
        // zero.
        if(baseActivity.m_saleType == null || baseActivity.m_placement == null) {
            baseActivity.m_saleType = Cocos2dxHelper.getStringForKey("lastPurchaseSaleType", "");
            baseActivity.m_placement = Cocos2dxHelper.getStringForKey("lastPurchasePlacement", "");
            baseActivity.m_coinAmount = Cocos2dxHelper.getLongForKey("lastPurchaseCoins", 0);
            baseActivity.m_gemAmount = Cocos2dxHelper.getIntegerForKey("lastPurchaseGems", 0);
            baseActivity.m_blackDiamondsAmount = Cocos2dxHelper.getLongForKey("lastPurchaseBlackDiamonds", 0);
        }

        Log.d(TAG, "userId: " + m_userID + " receiptId: " + receipt.getReceiptId() + " SKU: " + receipt.getSku() + " itemIndex: " + itemIndex + " saleType: " + baseActivity.m_saleType);

        Log.d(TAG, "placement: " + baseActivity.m_placement + " coinAmount: " + baseActivity.m_coinAmount + " gemAmount: " + baseActivity.m_gemAmount + " diamondsAmount: " + baseActivity.m_blackDiamondsAmount);

        Tools.verifyAmazonPurchase(m_userID, receipt.getReceiptId(), receipt.getSku(), itemIndex, baseActivity.m_saleType, baseActivity.m_placement, baseActivity.m_coinAmount, baseActivity.m_gemAmount, baseActivity.m_blackDiamondsAmount);
	}

	private void onPurchaseFaild(RequestId requestId) {
        // requestIds is looked up by the string form of the request ID.
        Log.d(TAG, "Failed purchase for request" + baseActivity.requestIds.get(requestId.toString()));
		// Only a FAILED status notifies Tools of a cancelled purchase; the other failure cases
		// report an event instead.
		Tools.cancelledPurchase();

	}

	private void onAlreadyPurchased(RequestId requestId) {
        Log.d(TAG, "Already purchased for request" + baseActivity.requestIds.get(requestId.toString()));
        // The item_id value here is the request ID, not the SKU.
        Tools.reportSBEvent("PURCHASE_FAILED", "parameters={\"errorMessage\":\"" + "ALREADY_PURCHASED" + "\",\"item_id\":\"" + requestId + "\"}");
	}

	private void onInvalidPurchase(RequestId requestId) {
        Log.d(TAG, "Invalid Sku for request " + baseActivity.requestIds.get(requestId.toString()));
        Tools.reportSBEvent("PURCHASE_FAILED", "parameters={\"errorMessage\":\"" + "INVALID_SKU" + "\",\"item_id\":\"" + requestId + "\"}");
	}

	private void onNotSupportedPurchase(RequestId requestId) {
        Log.d(TAG, "Not Supported request" + baseActivity.requestIds.get(requestId.toString()));
        Tools.reportSBEvent("PURCHASE_FAILED", "parameters={\"errorMessage\":\"" + "NOT_SUPPORTED" + "\",\"item_id\":\"" + requestId + "\"}");
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.d(TAG, "onPurchaseResponse received");
		if(purchaseResponse == null){
			return ;
		}

		PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		// Set for every non-null response, failed ones included, so the next updates pass will not
		// grant receipts itself.
		alreadyGotPurchaseResponse = true;
        final RequestId requestId = purchaseResponse.getRequestId();

        switch (status)
        {
            case SUCCESSFUL:
                onPurchaseSucceeded(purchaseResponse.getReceipt());
                break;

            case ALREADY_PURCHASED:
                onAlreadyPurchased(requestId);
                break;

            case FAILED:
                onPurchaseFaild(requestId);
                break;

            case INVALID_SKU:
                onInvalidPurchase(requestId);
                break;

            // NOT_SUPPORTED and any other status are ignored here.
            default:
                break;
        }
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // saved for onPurchaseUpdatesResponseAfterFinishLaunching
        m_purchaseUpdatesResponse = purchaseUpdatesResponse;

		// only continue processing once the coin store was fetched
		if(Tools.didFetchCoinStore() && (purchaseUpdatesResponse != null)){
			// A null response is stored but not processed; if the store is not fetched yet,
			// processing waits for an explicit call.
			onPurchaseUpdatesResponseAfterFinishLaunching();
		}
	}

	public void onPurchaseUpdatesResponseAfterFinishLaunching(){

		// Read once before the loop, so clearing the key inside it does not stop later receipts in
		// the same response from being granted: with two receipts and no direct response, both are
		// verified.
		boolean isDuringPurchase = Cocos2dxHelper.getBoolForKey("isDuringAPurchase", false);

		Log.d(TAG, "onPurchaseUpdatesRecived recieved: Response -" + m_purchaseUpdatesResponse);

		if(m_purchaseUpdatesResponse == null){
			return ;
		}

        final RequestId requestId = m_purchaseUpdatesResponse.getRequestId();

        switch (m_purchaseUpdatesResponse.getRequestStatus())
        {
			case SUCCESSFUL:

                // Each receipt is marked fulfilled even when it is not granted here, which happens
                // when a direct response already arrived or no purchase was flagged as in
                // progress.
                for (Receipt receipt: m_purchaseUpdatesResponse.getReceipts()) {

                    // grant the receipt here if a purchase was in progress but no purchase response arrived
                    if(!alreadyGotPurchaseResponse && isDuringPurchase) {
                        onPurchaseSucceeded(receipt);
                    }

                    // ask Amazon to mark the receipt as fulfilled
                    SlotBonanzaAmazonActivity.purchaseFulfilled(receipt.getReceiptId());

                    // Cleared per receipt, so with an empty receipt list the in-progress flag
                    // stays set.
                    Cocos2dxHelper.setBoolForKey("isDuringAPurchase", false);
                }

				// Reset only on SUCCESSFUL, so after FAILED or NOT_SUPPORTED the flag from an
				// earlier direct response carries over.
				alreadyGotPurchaseResponse = false;
		
                break;

            case FAILED:
                onPurchaseFaild(requestId);
                break;

            case NOT_SUPPORTED:
                onNotSupportedPurchase(requestId);
                break;

            default:
                break;
        }
	}

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		Log.d(TAG, "onProductDataResponse recieved");
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {	
		Log.d(TAG, "onGetUserIdResponse recieved: Response -" + userDataResponse);
		// Compares the status by its name; on any other status the previous user ID is kept.
		if(userDataResponse.getRequestStatus().toString().equals("SUCCESSFUL")){
			m_userID = userDataResponse.getUserData().getUserId();
		}
	}
	
	public void onSdkAvailable(boolean isTestMode) {
		Log.d(TAG, "onSdkAvailable recieved: Response -" + isTestMode);
		// The answer comes back through onUserDataResponse, which stores the user ID.
		PurchasingService.getUserData();
	}
	
	private void printReceipt(Receipt receipt) {
        Log.d(TAG, String.format("Receipt: ItemType: %s Sku: %s ", 
        		receipt.getProductType(), receipt.getSku()));
    }
}
