package com.ixsarix.utils;

import java.io.Serializable;

/**
 * A subscription the store offers: its product id, its name (as "1 year") and its price as the
 * store shows it.
 */
public class SubscriptionModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String productId;
    private final String title;
    private final String price;

    public SubscriptionModel(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
