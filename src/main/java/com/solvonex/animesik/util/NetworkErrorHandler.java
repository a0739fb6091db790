/*
 * Turns a Volley request failure into a toast for the user. Connectivity and timeout failures are
 * recognized by their error type first, and only other errors are sorted by HTTP status.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.solvonex.animesik.R;

public class NetworkErrorHandler {
    /**
     * Shows at most one toast. A null error, a null networkResponse, or status codes other than 500, 403,
     * 408 and 429 show nothing. Codes 408 and 429 share the timeout text used for TimeoutError.
     */
    public static void showNetworkError(Context context, VolleyError error) {
        if (error != null) {
            // The type checks run before the status switch, so a NetworkError shows the
            // no-connection text whatever response it carries.
            if (error instanceof NetworkError) {
                Toast.makeText(context, context.getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
            } else if (error instanceof TimeoutError) {
                Toast.makeText(context, context.getResources().getString(R.string.Request_timout), Toast.LENGTH_LONG).show();
            } else {
                // Any other VolleyError is judged only by its response status. For example, 403
                // shows the access-denied text and 500 shows the server text.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null) {
                    switch (errorResponse.statusCode) {
                        case 500: {
                            Toast.makeText(context, context.getResources().getString(R.string.Server_do_not_response), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 403: {
                            Toast.makeText(context, context.getResources().getString(R.string.Access_denied), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 408:
                        case 429: {
                            Toast.makeText(context, context.getResources().getString(R.string.Request_timout), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }
        }
    }
}
