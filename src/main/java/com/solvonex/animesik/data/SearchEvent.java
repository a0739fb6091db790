package com.solvonex.animesik.data;

import java.io.Serializable;

/**
 * A search query and the page it was typed on.
 */
public class SearchEvent implements Serializable {
    private String query;
    private int position;

    public SearchEvent(String query, int position) {
        this.query = query;
        this.position = position;
    }

    public String getQuery() {
        return query;
    }

    public int getPosition() {
        return position;
    }
}
