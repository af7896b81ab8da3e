// Stand-in for the Amazon Appstore purchasing service (not served; a billing service is not rebuilt).
// It answers on the main thread: one user id per install, the receipts still awaiting fulfilment,
// and an unpaid (FAILED) purchase unless a test has set the next outcome.
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {

    private static final String TAG = "PurchasingService";
    private static final String PREFS_NAME = "com.amazon.device.iap";
    private static final String KEY_USER_ID = "userId";

    private static Context context;
    private static PurchasingListener listener;

    // Receipts bought but not yet reported through notifyFulfillment, in purchase order.
    private static final List<Receipt> pendingReceipts = new ArrayList<>();

    // Outcome of the next purchase only; null means the default FAILED answer.
    private static PurchaseResponse.RequestStatus nextPurchaseStatus;
    private static Receipt nextPurchaseReceipt;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context registeringContext, PurchasingListener purchasingListener) {
        context = registeringContext.getApplicationContext();
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        RequestId requestId = new RequestId();
        if (listener == null) {
            Log.w(TAG, "getUserData before registerListener; no answer");
            return requestId;
        }
        UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                new UserData(getUserId()));
        final PurchasingListener target = listener;
        post(() -> target.onUserDataResponse(response));
        return requestId;
    }

    /**
     * Answers with every receipt still awaiting fulfilment, whether or not reset is asked: the
     * stand-in keeps no record of earlier syncs.
     */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        if (listener == null) {
            Log.w(TAG, "getPurchaseUpdates before registerListener; no answer");
            return requestId;
        }
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.unmodifiableList(new ArrayList<>(pendingReceipts)));
        final PurchasingListener target = listener;
        post(() -> target.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /**
     * Nobody pays here, so the answer is FAILED unless a test set the outcome of this purchase. A
     * SUCCESSFUL receipt is held for the updates until it is fulfilled.
     */
    public static synchronized RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (nextPurchaseStatus != null) {
            status = nextPurchaseStatus;
            receipt = nextPurchaseReceipt;
            nextPurchaseStatus = null;
            nextPurchaseReceipt = null;
        }
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            pendingReceipts.add(receipt);
        }
        if (listener == null) {
            Log.w(TAG, "purchase of " + sku + " before registerListener; no answer");
            return requestId;
        }
        PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        final PurchasingListener target = listener;
        post(() -> target.onPurchaseResponse(response));
        return requestId;
    }

    /**
     * Either result closes the receipt: it is not listed in later updates.
     */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        pendingReceipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId));
    }

    // ---- Test side: only a test calls these, to play the store. ----

    /**
     * Sets the answer to the next purchase call (one purchase only). SUCCESSFUL needs a receipt.
     */
    public static synchronized void setNextPurchaseResponse(PurchaseResponse.RequestStatus status, Receipt receipt) {
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL && receipt == null) {
            throw new IllegalArgumentException("a SUCCESSFUL purchase needs a receipt");
        }
        nextPurchaseStatus = status;
        nextPurchaseReceipt = receipt;
    }

    /**
     * Holds a receipt awaiting fulfilment, as if bought earlier; it is listed in the next updates.
     */
    public static synchronized void addPendingReceipt(Receipt receipt) {
        pendingReceipts.add(receipt);
    }

    // ---- End of test side. ----

    // Generated once per install and kept in the registered context's preferences.
    private static String getUserId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
