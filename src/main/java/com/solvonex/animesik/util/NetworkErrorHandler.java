package com.solvonex.animesik.util;

import android.content.Context;
import android.widget.Toast;

import b.b.a.j;
import b.b.a.k;
import b.b.a.s;
import b.b.a.t;

import com.solvonex.animesik.R;

public class NetworkErrorHandler {
    /**
     * Shows at most one toast. A null error, a null error.a, or status codes other than 500, 403,
     * 408 and 429 show nothing. Codes 408 and 429 share the timeout text used for s.
     */
    public static void showNetworkError(Context context, t error) {
        if (error != null) {
            if (error instanceof j) {
                Toast.makeText(context, context.getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
            } else if (error instanceof s) {
                Toast.makeText(context, context.getResources().getString(R.string.Request_timout), Toast.LENGTH_LONG).show();
            } else {
                k errorResponse = error.a;
                if (errorResponse != null) {
                    switch (errorResponse.a) {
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
