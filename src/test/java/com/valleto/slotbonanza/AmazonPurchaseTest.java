/*
 * Drives the game's Amazon in-app purchase flow under Robolectric and checks what reaches native
 * code. Each test starts the Amazon activity, queues a purchase response or a pending receipt on
 * PurchasingService, calls Tools.purchaseItem, settles, and then checks three things: the recorded
 * native call strings, the sale context saved in the engine's preferences, and the "purchase
 * fulfilled" lines logged under SB_AMAZON. The user id expected in verifyAmazonPurchase is read
 * back from the com.amazon.device.iap preferences, so granted asserts that the start has already
 * stored it.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse.RequestStatus;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.valleto.slotbonanza.amazon.InAppObserver;
import com.valleto.slotbonanza.amazon.SlotBonanzaAmazon;
import com.valleto.slotbonanza.utils.Tools;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes SlotBonanzaAmazon the application class Robolectric creates for every test in this class.
 */
@Config(application = SlotBonanzaAmazon.class)
public class AmazonPurchaseTest extends GameTest {

    private static final String COIN = "com.valleto.slotbonanza.coinpack3";
    /**
     * This is only the opening of the failure call, up to the quote that starts the error message.
     * Tests append the status name and the start of the item_id field, for example FAILED +
     * "NOT_SUPPORTED\",\"item_id\":\"" + id.
     */
    private static final String FAILED = "callReportSBEvent(PURCHASE_FAILED, parameters={\"errorMessage\":\"";

    /** The engine's key-value store, where the sale context is saved. */
    private static SharedPreferences store() {
        return prefs("Cocos2dxPrefsFile");
    }

    /** verifyAmazonPurchase as native gets it; the user id is the one Amazon's user data gave. */
    private static String granted(String receipt, String sku, int index, String context) {
        // A null user id fails here, so granted can only be used after the start has fetched
        // Amazon's user data.
        String user = prefs("com.amazon.device.iap").getString("userId", null);
        assertNotNull(user);
        // The argument order is user, receipt, sku, index, context; successfulPurchase expects
        // index 2 and context "COIN_STORE, lobby, 1000, 5, 2".
        return "verifyAmazonPurchase(" + user + ", " + receipt + ", " + sku + ", " + index + ", " + context + ")";
    }

    private static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        // Keeps the calls in recorded order and drops those with another prefix, so other traffic
        // such as didFetchCoinStore() does not affect the comparison.
        for (String call : nativeCalls()) if (call.startsWith(prefix)) found.add(call);
        return found;
    }

    private static int fulfilled(String receipt) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SB_AMAZON")) {
            // Counts exact message matches, so a receipt fulfilled twice gives 2 and fails the
            // tests' check for 1.
            if (item.msg.equals(receipt + " purchase fulfilled")) n++;
        }
        return n;
    }

    // Sale context saved, SUCCESSFUL -> verifyAmazonPurchase; the next updates fulfil the
    // receipt without granting it twice and clear isDuringAPurchase
    @Test
    public void successfulPurchase() {
        ActivityController<SlotBonanzaAmazonActivity> c = startAmazon();
        // After this clear, the native call list and the log hold only what this test causes, as
        // the exact-list assertions below require.
        ShadowLog.clear();
        // Queued before purchaseItem so that this purchase request receives the SUCCESSFUL
        // response and receipt r1.
        PurchasingService.setNextPurchaseResponse(RequestStatus.SUCCESSFUL, new Receipt("r1", COIN, ProductType.CONSUMABLE));
        Tools.purchaseItem(COIN, "COIN_STORE", "lobby", 1000, 5, 2);
        // The sale context is checked before settle, so purchaseItem must save it synchronously;
        // the COIN_STORE store gives the sale type EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE.
        assertTrue(store().getBoolean("isDuringAPurchase", false));
        assertEquals("EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE", store().getString("lastPurchaseSaleType", null));
        assertEquals("lobby", store().getString("lastPurchasePlacement", null));
        assertEquals(1000, store().getLong("lastPurchaseCoins", 0));
        assertEquals(5, store().getInt("lastPurchaseGems", 0));
        assertEquals(2, store().getLong("lastPurchaseBlackDiamonds", 0));
        settle();
        List<String> once = List.of(granted("r1", COIN, 2, "COIN_STORE, lobby, 1000, 5, 2"));
        assertEquals(once, calls("verifyAmazonPurchase"));
        // Pausing and resuming leads to another round of purchase updates; the unchanged list of
        // grants and a fulfil count of 1 show that r1 is neither granted nor fulfilled twice.
        c.pause().resume();
        settle();
        assertEquals(once, calls("verifyAmazonPurchase"));
        assertEquals(1, fulfilled("r1"));
        assertFalse(store().getBoolean("isDuringAPurchase", true));
    }

    // FAILED -> callCancelledPurchase; ALREADY_PURCHASED / INVALID_SKU -> PURCHASE_FAILED;
    // the sale types saved for VIP_COIN_STORE and any other store
    @Test
    public void unsuccessfulPurchases() {
        startAmazon();
        ShadowLog.clear();
        // No response is queued here, so the purchase ends in FAILED, and callCancelledPurchase()
        // is the only native call.
        Tools.purchaseItem(COIN, "VIP_COIN_STORE", "vip", 1, 2, 3);
        settle();
        assertEquals("EXIT_GAME_AFTER_PURCHASE_FROM_VIP_COIN_STORE", store().getString("lastPurchaseSaleType", null));
        assertEquals(List.of("callCancelledPurchase()"), nativeCalls());
        ShadowLog.clear();
        // ALREADY_PURCHASED and INVALID_SKU carry no receipt, so null is passed; the unknown sku
        // "nope" goes with INVALID_SKU.
        PurchasingService.setNextPurchaseResponse(RequestStatus.ALREADY_PURCHASED, null);
        Tools.purchaseItem(COIN, "DAILY_DEAL", "popup", 1, 2, 3);
        PurchasingService.setNextPurchaseResponse(RequestStatus.INVALID_SKU, null);
        Tools.purchaseItem("nope", "DAILY_DEAL", "popup", 1, 2, 3);
        settle();
        // DAILY_DEAL is neither of the two coin stores, so the plain sale type is saved.
        assertEquals("EXIT_GAME_AFTER_PURCHASE", store().getString("lastPurchaseSaleType", null));
        List<String> calls = nativeCalls();
        // The list is passed as the message, so a wrong count prints every call.
        assertEquals(calls.toString(), 2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith(FAILED + "ALREADY_PURCHASED\",\"item_id\":\""));
        assertTrue(calls.get(1), calls.get(1).startsWith(FAILED + "INVALID_SKU\",\"item_id\":\""));
    }

    // A purchase that never got its response is granted at the next start from the saved
    // context, with the user id from the user data; its receipt is fulfilled, isDuringAPurchase cleared
    @Test
    public void interruptedPurchaseGrantedFromUpdates() {
        // Sets up the state of a purchase started before the app stopped; commit writes
        // synchronously, so startAmazon reads these values.
        store().edit().putBoolean("isDuringAPurchase", true)
                .putString("lastPurchaseSaleType", "EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE")
                .putString("lastPurchasePlacement", "lobby").putLong("lastPurchaseCoins", 1000)
                .putInt("lastPurchaseGems", 5).putLong("lastPurchaseBlackDiamonds", 2).commit();
        PurchasingService.addPendingReceipt(new Receipt("r9", COIN, ProductType.CONSUMABLE));
        startAmazon();
        // The grant happens during startAmazon with no settle, and here the context begins with
        // the saved sale type, not with the store name.
        assertEquals(List.of(granted("r9", COIN, 2, "EXIT_GAME_AFTER_PURCHASE_FROM_COIN_STORE, lobby, 1000, 5, 2")),
                calls("verifyAmazonPurchase"));
        assertEquals(1, fulfilled("r9"));
        assertFalse(store().getBoolean("isDuringAPurchase", true));
    }

    // Updates FAILED -> callCancelledPurchase; NOT_SUPPORTED -> PURCHASE_FAILED
    @Test
    public void failedUpdates() {
        // The observer is built on the started activity, so update responses can be delivered to
        // it directly.
        InAppObserver observer = new InAppObserver(startAmazon().get());
        ShadowLog.clear();
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.FAILED, List.of()));
        RequestId id = new RequestId();
        observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, List.of()));
        settle();
        // Each updates response first yields didFetchCoinStore(), then its status call; for
        // NOT_SUPPORTED the item_id is the request id.
        assertEquals(List.of("didFetchCoinStore()", "callCancelledPurchase()", "didFetchCoinStore()",
                FAILED + "NOT_SUPPORTED\",\"item_id\":\"" + id + "\"})"), nativeCalls());
    }
}
