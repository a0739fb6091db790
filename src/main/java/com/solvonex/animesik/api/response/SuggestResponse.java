/*
 * Holds four integer values: a current place, a suggested place, a suggested coin amount and a
 * minimum coin amount. Each has a plain getter and setter, nothing in the class links or checks
 * them, and each reads 0 until it is set.
 */
package com.solvonex.animesik.api.response;

public class SuggestResponse {

    private int current_place;
    private int SUGGESTED_COINS;
    private int MINIMUM_COINS;
    private int suggested_place;


    public int getCurrent_place() {
        return current_place;
    }

    public int getMINIMUM_COINS() {
        return MINIMUM_COINS;
    }

    public int getSuggested_place() {
        return suggested_place;
    }

    public int getSUGGESTED_COINS() {
        return SUGGESTED_COINS;
    }

    public void setCurrent_place(int current_place) {
        this.current_place = current_place;
    }

    public void setMINIMUM_COINS(int MINIMUM_COINS) {
        this.MINIMUM_COINS = MINIMUM_COINS;
    }

    public void setSUGGESTED_COINS(int SUGGESTED_COINS) {
        this.SUGGESTED_COINS = SUGGESTED_COINS;
    }

    public void setSuggested_place(int suggested_place) {
        this.suggested_place = suggested_place;
    }
}
