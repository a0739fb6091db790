/*
 * Pairs a post id with a coin amount.
 */
package com.solvonex.animesik.api.response;

public class Predict {

    private int coins;
    private int post_id;

    public Predict(int postID, int coins) {
        this.post_id = postID;
        this.coins = coins;
    }

    public int getCoins() {
        return coins;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    /**
     * Leaves coins at its default of 0 when only the post id is known.
     */
    public Predict(int postID) {
        this.post_id = postID;
    }
}
