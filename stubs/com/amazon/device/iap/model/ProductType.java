// Stand-in for Amazon in-app purchasing's ProductType: the kinds of item a Receipt is for.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
