/*
 * Describes one subscription by type, id, external token and expiry time, in milliseconds since
 * the epoch.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class Subscription implements Serializable {

    public static final int TYPE_NO_ADS = 0;
    public static final int TYPE_VIP = 1;
    public static final int NO_WATERMARK = 2;

    private int type, id;
    private String external_token;
    private long expirity_time_ms;

    public long getExpirity_time_ms() {
        return expirity_time_ms;
    }

    public String getExternal_token() {
        return external_token;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Active only while the current time is before the expiry. An unset expiry of 0 always reads
     * as inactive, and at the exact expiry millisecond the subscription already counts as expired.
     */
    public boolean isActive() {
        return System.currentTimeMillis() < expirity_time_ms;
    }

    public void setExpirity_time_ms(long expirity_time_ms) {
        this.expirity_time_ms = expirity_time_ms;
    }

    public void setExternal_token(String external_token) {
        this.external_token = external_token;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }
}
