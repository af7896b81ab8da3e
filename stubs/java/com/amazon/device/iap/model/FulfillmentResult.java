// Stand-in for the Amazon purchasing SDK's fulfilment results (not served; a billing service is not
// rebuilt): what the app reports for a receipt through notifyFulfillment.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
