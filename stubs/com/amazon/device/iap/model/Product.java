// Stand-in for Amazon in-app purchasing's Product: an item the store offers, known by its SKU.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
