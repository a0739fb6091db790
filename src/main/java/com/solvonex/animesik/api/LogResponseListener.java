/*
 * Volley success callback that forwards a String-typed response unchanged to the subclass's
 * response method.
 */
package com.solvonex.animesik.api;

import com.android.volley.Response;

@Deprecated
public abstract class LogResponseListener<T extends String> implements Response.Listener<T> {
    @Override
    public void onResponse(T response) {
        response(response);
    }

    public abstract void response(T response);
}
