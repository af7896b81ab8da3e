// Stand-in for the Amazon purchasing SDK's product types (not served; a billing service is not
// rebuilt).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE
}
