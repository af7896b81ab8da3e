/*
 * Wraps Google Play Billing for a fixed list of product IDs and reports results to one
 * IAPHelperListener. The constructor builds the client and connects. A successful setup queries
 * product details and hands them to onSkuListResponse, then queries owned subscriptions and
 * one-time products, each list going to onPurchasehistoryResponse. Purchases made through
 * launchBillingFLow arrive in the purchases-updated listener. It checks for a PURCHASED state and
 * a valid signature, acknowledges non-consumables and consumes every other type, then calls
 * onPurchaseCompleted. Item type comes from the prefix before the first underscore of the product
 * ID.
 */
package com.valleto.slotbonanza.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IAPHelper {
    private String TAG = "IAPHelper";
    /**
     * Key handed to Security.verifyPurchase before every acknowledge or consume.
     */
    private String BASE_64_ENCODED_PUBLIC_KEY;
    /**
     * Product IDs queried after each successful setup.
     */
    private List<String> skuList;
    /**
     * Must be an Activity, because launchBillingFLow casts it to one.
     */
    private Context context;
    private IAPHelperListener IAPHelperListener;
    /**
     * Set to null by endConnection; nothing here recreates it, so no other call may follow that.
     */
    private BillingClient mBillingClient;

    /**
     * Values returned by getItemType; only the subscription type changes the Play product type,
     * and the other two both query as INAPP.
     */
    static final int ITEM_TYPE_NONCONSUME = 0;
    static final int ITEM_TYPE_SUBSCRIPTION = 1;
    static final int ITEM_TYPE_CONSUME = 2;

    public interface IAPHelperListener {
        public void onSkuListResponse(HashMap<String,ProductDetails> result);
        public void onPurchaseCompleted(Purchase purchase, String message);
        public void onPurchasehistoryResponse(List<Purchase> purchases);
    }
    public IAPHelper(@NonNull Context context,@NonNull String publicKey, @NonNull IAPHelper.IAPHelperListener iapListener, @NonNull List<String> skuList) {
        this.context = context;
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        IAPHelperListener = iapListener;
        this.skuList = skuList;  // sku prefixes: "nc_" non-consumable, "su_" subscription, anything else consumable
        // Pending purchases are enabled, so purchases can arrive in PENDING state; the updates
        // listener skips those, since only PURCHASED ones are acknowledged or consumed.
        mBillingClient =
                BillingClient.newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(getPurchaseUpdatedListener())
                        .build();
        // A freshly built client is not yet connected, so this starts the connection.
        if( ! mBillingClient.isReady())
        {
            Log.d(TAG,"BillingClient: Start connection...");
            startConnection();
        }
    }
    private void startConnection()
    {
        mBillingClient.startConnection(new BillingClientStateListener() {

            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only OK continues; any other setup code is just logged and nothing retries.
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG,"onBillingSetupFinished: " + billingResult.getResponseCode());
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    getSKUDetails(skuList);

                }
            }
            // Only logs; a reconnect happens only when a purchase update reports
            // SERVICE_DISCONNECTED.
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected: ");
            }
        });
    }
    /**
     * Issues two separate async queries, for subscriptions and for one-time products. The
     * listener's onPurchasehistoryResponse therefore runs twice, each time with that type's own
     * list rather than a merged one.
     */
    public void getPurchasedItems(){
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        // The list is passed on whatever the billing result code is.
                        if(IAPHelperListener!=null){
                            IAPHelperListener.onPurchasehistoryResponse(list);
                        }
                    }
                });
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull  List<Purchase> list) {
                        if(IAPHelperListener!=null){
                            IAPHelperListener.onPurchasehistoryResponse(list);
                        }
                    }
                });
    }
    /**
     * Builds one query entry per ID, typed SUBS for the su prefix and INAPP otherwise, e.g.
     * "su_vip" queries as SUBS and "coins_1" as INAPP.
     */
    public void getSKUDetails(List<String> skuList){
        // Filled only inside the async callback, keyed by product ID; IDs Play does not return are
        // simply absent.
        HashMap<String, ProductDetails> skuDetailsHashMap = new HashMap<>();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
     for (String product : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(getItemType(product) ==ITEM_TYPE_SUBSCRIPTION?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP)
                            .build());

        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && productDetailsList!=null){
                            for (ProductDetails pdetails : productDetailsList) {
                                skuDetailsHashMap.put(pdetails.getProductId(), pdetails);
                            }
                            if(IAPHelperListener!=null){
                                IAPHelperListener.onSkuListResponse(skuDetailsHashMap);
                            }
                            // Owned purchases are queried only after a successful details
                            // response, so the listener always receives product details first.
                            getPurchasedItems();
                        }
                    }
                }
        );
    }


    public void launchBillingFLow(ProductDetails productDetails){
        // When the client is not ready nothing happens and the listener gets no callback.
        if(mBillingClient.isReady()){
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
            // Context must be an Activity or this cast throws ClassCastException.
            Activity activity=(Activity)context;

            // Subscriptions need an offer token; one-time products are launched without one.
            if(getItemType(productDetails.getProductId()) ==ITEM_TYPE_SUBSCRIPTION){
                productDetailsParamsList =
                        ImmutableList.of(
                                // "productDetails" comes from queryProductDetailsAsync()
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        // subscriptions use the token of the first available offer
                                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                        .build()
                        );
            }else {
                productDetailsParamsList =
                        ImmutableList.of(
                                // "productDetails" comes from queryProductDetailsAsync()
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build());
            }

            // The purchase outcome is not returned here; it arrives later in the purchases-updated
            // listener.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // Launch the billing flow
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity,
                    billingFlowParams );
        }

    }

    private PurchasesUpdatedListener getPurchaseUpdatedListener(){
         return (BillingResult billingResult, @Nullable List<Purchase> purs)->
        {
            int responseCode = billingResult.getResponseCode();
            // Each product inside each purchase is handled, so a purchase holding two products is
            // acknowledged or consumed, and reported, twice.
            if (responseCode == BillingClient.BillingResponseCode.OK  &&  purs != null) {
                for (final Purchase pur : purs) {
                    List<String> productList = pur.getProducts();
                    for(int i=0;i<productList.size();i++) {
                        if (getItemType(productList.get(i)) ==ITEM_TYPE_NONCONSUME){
                            acknowledgePurchase(pur);
                        }else {
                            // Subscriptions land here too, since only ITEM_TYPE_NONCONSUME is
                            // acknowledged; they are consumed like consumables.
                            consumePurchase(pur);
                        }
                    }
                }
            }
            else  if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                //call back with Null product info and view update cancel here
                Log.d(TAG,"user cancelled");
                if(IAPHelperListener!=null){
                    IAPHelperListener.onPurchaseCompleted(null,"user cancelled");
                }
            }
            else  if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.d(TAG,"service disconnected");
                // Reconnecting repeats the setup chain, so product details and owned purchases are
                // queried again once setup succeeds.
                startConnection();
                if(IAPHelperListener!=null){
                    IAPHelperListener.onPurchaseCompleted(null,"service disconnected");
                }
            }
            else if(purs==null) {
                //call back with Null product info and view update cancel here
                if(IAPHelperListener!=null){
                    // Also reached for OK with a null list; a code other than OK, user-cancelled
                    // or disconnected that comes with a list gets no callback.
                    IAPHelperListener.onPurchaseCompleted(null,"unknow error.");
                }

            }
        };
    }
    public void acknowledgePurchase(Purchase purchase) {
            // Purchases that are pending or fail the signature check are skipped with no listener
            // callback.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                Log.d("purchase","Purchase Acknowledged");
                            }
                        });
                // Called as soon as the acknowledge request is sent, not after it completes; the
                // acknowledge result is only logged.
                if(IAPHelperListener!=null){
                    IAPHelperListener.onPurchaseCompleted(purchase,"");
                }
            }
    }
    public void consumePurchase(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(purchase)) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String consumeToken) {
                    Log.d("purchase","Purchase Consumed");
                }
            };

            // As with acknowledge, the listener hears of the purchase before consumption finishes.
            mBillingClient.consumeAsync(consumeParams, listener);
            if(IAPHelperListener!=null){
                IAPHelperListener.onPurchaseCompleted(purchase,"");
            }
        }

    }

    /**
     * Checks the purchase's original JSON and signature against the stored public key through
     * Security.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(
                BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
    }

    private int getItemType(String sku){
        // Type is the text before the first underscore: "nc_gold" gives non-consumable and
        // "su_month" gives subscription. An ID without an underscore is compared whole, so "coins"
        // counts as consumable.
        String[] tempArray=sku.split("_");
        String type=tempArray[0];
        if (type.equals("nc")){
          return ITEM_TYPE_NONCONSUME;
        } else if (type.equals("su")){
            return ITEM_TYPE_SUBSCRIPTION;
        }
        else return ITEM_TYPE_CONSUME;
    }

    public void endConnection(){
        // Does nothing when the client is not ready, leaving it in place.
        if (mBillingClient != null  &&  mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
