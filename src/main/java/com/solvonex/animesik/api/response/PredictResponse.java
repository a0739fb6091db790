/*
 * Holds a single predicted place number, which defaults to 0 until set.
 */
package com.solvonex.animesik.api.response;

public class PredictResponse {
    private int predicted_place;

    public int getPredicted_place() {
        return predicted_place;
    }

    public void setPredicted_place(int predicted_place) {
        this.predicted_place = predicted_place;
    }
}
