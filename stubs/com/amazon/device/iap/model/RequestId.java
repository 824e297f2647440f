// Stand-in for Amazon in-app purchasing's RequestId: what PurchasingService hands back for each
// request.
package com.amazon.device.iap.model;

public final class RequestId {
}
