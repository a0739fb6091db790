/*
 * Reports a purchase outcome: whether it went through, the pack involved and a cash amount. The
 * cash is held as a float, so amounts are not exact decimals.
 */
package com.solvonex.animesik.api.response;

public class PurchaseItemResponse {

    private Pack pack;
    private boolean purchased;
    private float cash;

    public float getCash() {
        return cash;
    }

    public Pack getPack() {
        return pack;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setCash(float cash) {
        this.cash = cash;
    }

    public void setPack(Pack pack) {
        this.pack = pack;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
