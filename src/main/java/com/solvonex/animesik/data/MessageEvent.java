/*
 * Event made of an action string, such as one of the four constants below, plus an optional
 * serializable payload.
 */
package com.solvonex.animesik.data;

import java.io.Serializable;

public class MessageEvent {

    public static final String UPDATE_FOLLOWERS = "update_followers";
    public static final String UPDATE_PACK_LIST = "update_pack_list";
    public static final String UPDATE_SUBS = "update_subs";
    public static final String UPDATE_SEARCH = "update_search";

    private String action;

    /**
     * Null until setData is called, because the constructor sets only the action.
     */
    private Serializable data;

    public MessageEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public Serializable getData() {
        return data;
    }

    /**
     * Replaces the action after construction; the payload is left as it was.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
