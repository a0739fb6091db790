package com.solvonex.animesik.api.response;

/**
 * A subscription plan bought with memecoins: type_name "VIP" or "NO_WATERMARK", its term in
 * milliseconds, its price and the subtype sent back when buying it.
 */
public class SubscriptionData {
    private String type_name;
    private long term;
    private int price;
    private String subtype;

    public String getType_name() {
        return type_name;
    }

    public long getTerm() {
        return term;
    }

    public int getPrice() {
        return price;
    }

    public String getSubtype() {
        return subtype;
    }
}
