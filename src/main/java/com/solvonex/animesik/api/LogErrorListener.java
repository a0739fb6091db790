/*
 * Volley error callback that prints the error's stack trace, then hands the same error to the
 * subclass's onResponse.
 */
package com.solvonex.animesik.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

@Deprecated
public abstract class LogErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error)
    {
        error.printStackTrace();
        onResponse(error);
    }

    protected abstract void onResponse(VolleyError error);
}
