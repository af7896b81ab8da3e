/*
 * Drives Google Play purchases through Tools and checks what reaches the game's native side and
 * its dialogs, using the start helpers and log readers of GameTest. Each test begins with nothing
 * owned for in-app items or subscriptions. One RSA pair is made on first need and kept for the
 * run, and sign() and key() use it. Owned purchases are checked through the calls made on start,
 * on resume and in a recreated game. Security.verifyPurchase and the product helpers are also
 * called directly with fixed inputs.
 */
package com.valleto.slotbonanza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valleto.slotbonanza.google.Security;
import com.valleto.slotbonanza.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Google Play purchases. The game's key stays in force: a purchase the test signs with its own RSA
 * pair is refused, so a grant through a billing flow is not reached here.
 */
public class GooglePurchaseTest extends GameTest {

    /**
     * Product ids take a pack number appended, e.g. COIN + 3 is
     * "com.valleto.slotbonanza.coinpack3".
     */
    private static final String COIN = "com.valleto.slotbonanza.coinpack";
    private static final String GEM = "com.valleto.slotbonanza.gempack";
    /**
     * Static so the 1024-bit pair is generated once per JVM; key() and sign() need freshBilling to
     * have run first.
     */
    private static KeyPair keys;

    /** The store owns nothing for the test unless it says so. */
    @Before
    public void freshBilling() throws Exception {
        // Owned purchases are set through static calls, so both product types are emptied before
        // each test; otherwise the items from ownedPurchasesRestored would still be owned in later
        // tests.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, List.of());
        BillingClient.setOwnedPurchases(BillingClient.ProductType.SUBS, List.of());
        if (keys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            keys = gen.generateKeyPair();
        }
    }

    /**
     * The X.509 encoding of the public key in Base64, the form signatureCheck passes to
     * Security.verifyPurchase as the key.
     */
    private static String key() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, Base64 encoded; signatureCheck shows
     * Security.verifyPurchase accepts this scheme with key().
     */
    private static String sign(String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * The token comes from the id's length, e.g. COIN + 3 is 33 characters long, so its token is
     * "t33"; the JSON is signed exactly as built.
     */
    private static Purchase bought(String product) throws Exception {
        String json = "{\"productId\":\"" + product + "\",\"purchaseState\":0,\"purchaseToken\":\"t" + product.length() + "\"}";
        return new Purchase(json, sign(json));
    }

    /**
     * No token and a fixed "sig" signature; verify() reads both back from the Purchase, so the
     * expected call carries them unchanged.
     */
    private static Purchase owned(String product) throws Exception {
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":0}", "sig");
    }

    /**
     * The exact native message expected; context is the trailing argument text, ", , 0, 0, 0" for
     * restored purchases.
     */
    private static String verify(Purchase p, String product, int index, String context) {
        return "callVerifyPurchase(" + p.getOriginalJson() + ", " + p.getSignature() + ", " + product + ", " + index + ", " + context + ")";
    }

    private static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : nativeCalls()) if (call.startsWith(prefix)) found.add(call);
        return found;
    }

    private static String dialog() {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return d.getTitle() + ": " + d.getMessage();
    }

    // Billing not ready, unknown product, cancelled flow, a signature not from the game's key
    @Test
    public void purchasesThatGrantNothing() throws Exception {
        // The launch path is repeated by hand so the game activity can be only created below,
        // where start() would run its full setup.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Intent game = shadowOf(start(Activity.class, launch).get()).getNextStartedActivity();
        // created, billing's connection not yet answered
        ActivityController<SlotBonanzaActivity> c = Robolectric.buildActivity(SlotBonanzaActivity.class, game).create();
        // The billing connection has not answered yet, so the purchase ends in the connection
        // error dialog.
        Tools.purchaseItem(COIN + 3, "COIN_STORE", "lobby", 1000, 5, 2);
        assertEquals("Server Connection Error: Please check your internet connection or try again later.", dialog());
        c.start().resume();
        settle();
        // Cleared so the exact-list check below sees only the unknown product's event.
        ShadowLog.clear();
        Tools.purchaseItem("nope", "COIN_STORE", "lobby", 1000, 5, 2);
        settle();
        assertEquals(List.of("callReportSBEvent(PURCHASE_FAILED, parameters={\"errorMessage\":"
                + "\"BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE\",\"item_id\":\"nope\"})"), nativeCalls());
        // With no preset flow result the purchase comes back cancelled, which both native and a
        // dialog hear about.
        Tools.purchaseItem(COIN + 3, "COIN_STORE", "lobby", 1000, 5, 2);
        settle();
        assertTrue(nativeCalls().contains("callCancelledPurchase()"));
        assertEquals("Google Play Purchase Error: user cancelled", dialog());
        // An OK result carrying a purchase signed by the test's own key, not the game's key.
        BillingClient.setNextBillingFlowResult(BillingClient.BillingResponseCode.OK, List.of(bought(COIN + 3)));
        Tools.purchaseItem(COIN + 3, "COIN_STORE", "lobby", 1000, 5, 2);
        settle();
        // Only two billing log entries, with no verify call and no purchase log: the refused
        // signature grants nothing.
        assertEquals(2, logs("BillingClient").size());
        assertEquals(List.of(), calls("callVerifyPurchase"));
        assertEquals(List.of(), logs("purchase"));
    }

    // Owned in-app items and subscriptions reach native with their index, again on resume
    @Test
    public void ownedPurchasesRestored() throws Exception {
        // Pack numbers 2 and 4 become indices 1 and 3 by the N-1 rule checked in productHelpers.
        Purchase coins = owned(COIN + 2), gems = owned(GEM + 4);
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, List.of(coins));
        BillingClient.setOwnedPurchases(BillingClient.ProductType.SUBS, List.of(gems));
        ActivityController<SlotBonanzaActivity> c = startGoogle();
        // The subscription is expected before the in-app item.
        List<String> both = List.of(verify(gems, GEM + 4, 3, ", , 0, 0, 0"), verify(coins, COIN + 2, 1, ", , 0, 0, 0"));
        assertEquals(both, calls("callVerifyPurchase"));
        ShadowLog.clear();
        // Pausing and resuming must report both purchases again, once each, since the log was
        // cleared just before.
        c.pause().resume();
        settle();
        assertEquals(both, calls("callVerifyPurchase"));
        // a sale tried, then the game recreated: the new game's billing restores with its own context
        Tools.purchaseItem(COIN + 3, "COIN_STORE", "lobby", 1000, 5, 2);
        settle();
        // Destroying the first game before the restart checks that a new game, not the old one,
        // does the restore.
        c.pause().stop().destroy();
        ShadowLog.clear();
        startGoogle();
        assertEquals(both, calls("callVerifyPurchase"));
    }

    // Security.verifyPurchase: valid; tampered data or signature; empty; malformed key or signature
    @Test
    public void signatureCheck() throws Exception {
        String data = "{\"orderId\":\"GPA.1\"}", sig = sign(data), key = key();
        assertTrue(Security.verifyPurchase(key, data, sig));
        // Changing '1' to '2' alters the signed data, so the old signature must fail.
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), sig));
        assertFalse(Security.verifyPurchase(key, data, sign("{}")));
        // An empty key, then empty data, then a null signature each return false rather than
        // throwing.
        assertFalse(Security.verifyPurchase("", data, sig));
        assertFalse(Security.verifyPurchase(key, "", sig));
        assertFalse(Security.verifyPurchase(key, data, null));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, sig));
        // Text that is not Base64, as key and then as signature, also gives false.
        assertFalse(Security.verifyPurchase("%%%", data, sig));
        assertFalse(Security.verifyPurchase(key, data, "%%%"));
        assertFalse(Security.verifyPurchase(key, data, "bm90IGEgc2lnbmF0dXJl"));
    }

    // coinpackN / gempackN -> N-1; price table, "" for an unknown number
    @Test
    public void productHelpers() {
        // The number after the prefix minus one, e.g. coinpack5 gives 4 and gempack12 gives 11.
        assertEquals(4, Tools.getNumberOfPurchaseItem(COIN + 5));
        assertEquals(11, Tools.getNumberOfPurchaseItem(GEM + 12));
        // Prices are looked up by pack number; 27 has no entry, so the result is an empty string.
        assertEquals("USD99.99", Tools.getProductValue(COIN + 1));
        assertEquals("USD74.99", Tools.getProductValue(COIN + 18));
        assertEquals("USD1.99", Tools.getProductValue(COIN + 26));
        assertEquals("USD2.99", Tools.getProductValue(GEM + 15));
        assertEquals("", Tools.getProductValue(COIN + 27));
    }
}
