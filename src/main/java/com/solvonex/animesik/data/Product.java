/*
 * Pairs a Play Billing SkuDetails with a type string taken from the type constants. The class also
 * holds fixed product id strings and coin amounts as constants.
 */
package com.solvonex.animesik.data;

import com.android.billingclient.api.SkuDetails;

public class Product {

    public static final String PRODUCT_TYPE_PREMIUM = "premium";
    public static final String PRODUCT_TYPE_COINS = "coins";
    public static final String PRODUCT_TYPE_NONE = "none";

    public static final String PRODUCT_TYPE_WATERMARK = "watermark";

    /**
     * Product id strings, kept apart from the type constants above.
     */
    public static final String PREMIUM_MONTH = "monthly_premium";
    public static final String PREMIUM_YEAR = "yearly_premium";

    public static final String COINS_SMALL = "coins_small_amount";
    public static final String COINS_MEDIUM = "coins_medium_amount";
    public static final String COINS_BIG = "coins_big_amount";

    /**
     * Plain coin counts; nothing in the class ties them to a product id or to its SkuDetails.
     */
    public static final int COINS_SMALL_AMOUNT = 100;
    public static final int COINS_MEDIUM_AMOUNT = 500;
    public static final int COINS_BIG_AMOUNT = 2000;

    private SkuDetails skuDetails;
    private String type;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getType() {
        return type;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Product(SkuDetails skuDetails, String type) {
        this.skuDetails = skuDetails;
        this.type = type;
    }

    /**
     * Leaves skuDetails null, so getSkuDetails returns null for products made this way until
     * setSkuDetails is called.
     */
    public Product(String type) {
        this.type = type;
    }
}
