package com.solvonex.animesik.api;

import com.android.volley.Response;

@Deprecated
public abstract class LogResponseListener implements Response.Listener<String> {
    @Override
    public void onResponse(String response) {
        // Passes the raw response body to the subclass unchanged.
        response(response);
    }

    public abstract void response(String response);
}
