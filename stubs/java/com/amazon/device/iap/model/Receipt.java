// Stand-in for the Amazon purchasing SDK's receipt (not served; a billing service is not rebuilt):
// one bought item. The public constructor lets a test play the store.
package com.amazon.device.iap.model;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }
}
