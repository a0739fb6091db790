/*
 * Reports whether a replenishment was verified and the resulting cash amount, held as a float; the
 * two default to false and 0.
 */
package com.solvonex.animesik.api.response;

public class ReplenishResponse {
    private boolean verified;
    private float cash;

    public float getCash() {
        return cash;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setCash(float cash) {
        this.cash = cash;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
