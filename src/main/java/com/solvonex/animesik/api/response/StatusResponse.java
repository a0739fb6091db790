package com.solvonex.animesik.api.response;

/**
 * Answer of the nickname check: "available" or another status.
 */
public class StatusResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
