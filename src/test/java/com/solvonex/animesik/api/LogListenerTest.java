/*
 * Checks LogListener's static helpers, which read fields from a Volley error's response body, and
 * the listener's routing of bodies and errors to its response and error callbacks. Error fields
 * are only read from a JSON object under "error". Non-JSON bodies, bodies without that object,
 * errors without a response and a null error give null or 0 rather than throwing.
 */
package com.solvonex.animesik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.solvonex.animesik.api.response.StatusResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LogListenerTest {

    /**
     * Wraps the body in an HTTP 400 NetworkResponse with no headers, the form in which an HTTP
     * error reaches Volley error listeners.
     */
    private static VolleyError error(String body) {
        return new VolleyError(new NetworkResponse(400, body.getBytes(StandardCharsets.UTF_8), false, 0, null));
    }

    @Test
    public void readsErrorFieldsOnlyFromAnErrorObject() {
        VolleyError error = error("{\"error\":{\"code\":\"not_enough_coins\",\"level\":3}}");
        assertEquals("not_enough_coins", LogListener.getErrorCode(error));
        // The same field, level, reads as the number 3 and as the string "3".
        assertEquals(3, LogListener.getErrorInt(error, "level"));
        assertEquals("3", LogListener.getErrorString(error, "level"));
        assertNull(LogListener.getErrorCode(error("<html>Bad gateway</html>")));
        // A code at the top level, outside "error", is not read.
        assertNull(LogListener.getErrorCode(error("{\"code\":\"x\"}")));
        // NoConnectionError carries no response, so there is no body to read.
        assertNull(LogListener.getErrorCode(new NoConnectionError()));
        assertEquals(0, LogListener.getErrorInt(null, "level"));
    }

    @Test
    public void listenerParsesBodiesAndReportsMissingCodesAsNoInternet() {
        String[] seen = new String[2];
        LogListener<StatusResponse> listener = new LogListener<StatusResponse>(StatusResponse.class) {
            @Override
            public void error(VolleyError error, String code) {
                seen[0] = code;
            }

            @Override
            public void response(StatusResponse response) {
                seen[1] = response.getStatus();
            }
        };
        // onResponse parses the raw string into the class given to the constructor and passes the
        // result to response().
        listener.onResponse("{\"status\":\"available\"}");
        assertEquals("available", seen[1]);
        listener.onErrorResponse(error("{\"error\":{\"code\":\"nickname_change_limit\"}}"));
        assertEquals("nickname_change_limit", seen[0]);
        // An error with no readable code reaches error() with "no_internet".
        listener.onErrorResponse(new NoConnectionError());
        assertEquals("no_internet", seen[0]);
    }
}
