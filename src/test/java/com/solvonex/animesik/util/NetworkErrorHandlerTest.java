/*
 * Feeds NetworkErrorHandler.showNetworkError each kind of Volley error and checks which string
 * resource, if any, it shows as a toast. The helper resets Robolectric's toast record before every
 * call. A null result therefore means that case showed no toast at all, rather than repeating an
 * earlier one.
 */
package com.solvonex.animesik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solvonex.animesik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkErrorHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String toastFor(VolleyError error) {
        ShadowToast.reset();
        NetworkErrorHandler.showNetworkError(context, error);
        return ShadowToast.getTextOfLatestToast();
    }

    private static VolleyError status(int code) {
        // Wraps a bare response carrying only the status code: empty body, not-modified false,
        // zero network time, no headers.
        return new VolleyError(new NetworkResponse(code, new byte[0], false, 0, null));
    }

    @Test
    public void picksTheMessageByErrorKindAndStatus() {
        assertEquals(context.getString(R.string.No_Internet), toastFor(new NoConnectionError()));
        assertEquals(context.getString(R.string.Request_timout), toastFor(new TimeoutError()));
        assertEquals(context.getString(R.string.Server_do_not_response), toastFor(status(500)));
        assertEquals(context.getString(R.string.Access_denied), toastFor(status(403)));
        // A 429 status gives the same text as a real timeout.
        assertEquals(context.getString(R.string.Request_timout), toastFor(status(429)));
        // A 404, a VolleyError with no response, and a null error all show nothing.
        assertNull(toastFor(status(404)));
        assertNull(toastFor(new VolleyError()));
        assertNull(toastFor(null));
    }
}
