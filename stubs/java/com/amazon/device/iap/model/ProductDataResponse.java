// Stand-in for the Amazon purchasing SDK's product data answer (not served; a billing service is not
// rebuilt): only the type PurchasingListener names; the stand-in never sends one.
package com.amazon.device.iap.model;

public final class ProductDataResponse {
}
