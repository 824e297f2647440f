// Stand-in for Amazon in-app purchasing's FulfillmentResult, as notifyFulfillment takes it.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
