/*
 * Adapts Volley's string callbacks into typed results and error codes. A successful body is parsed
 * into the class given to the constructor with Gson, or passed through unchanged when that class
 * is String. Failures print the stack trace and are reduced to an error code read from a JSON body
 * shaped like {"error": {"code": ...}}. The static helpers read fields from that same "error"
 * object and can be called on their own.
 */
package com.solvonex.animesik.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogListener<T> implements Response.Listener<String>,Response.ErrorListener {

    /**
     * Target type for successful bodies, kept because the generic T is erased at runtime;
     * comparing it to String.class picks the parsing path.
     */
    private Class<T> tClass;

    public LogListener(Class<T> tClass)
    {
        this.tClass=tClass;
    }

    /**
     * Decodes the response bytes as UTF-8 and reads error.code; returns null when there is no
     * response or body, or when the body is not JSON with that shape.
     */
    public static String getErrorCode(VolleyError error)
    {
        try
        {
            if(error==null) return null;
            if(error.networkResponse==null) return null;
            else if(error.networkResponse.data==null) return null;
            String response = new String(error.networkResponse.data,"utf-8");
            JSONObject obj = new JSONObject(response);
            JSONObject errorObj = obj.getJSONObject("error");
            return errorObj.getString("code");
        }
        catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns 0 both when the field is missing and when it really holds 0, so callers cannot tell
     * these cases apart.
     */
    public static int getErrorInt(VolleyError error,String name)
    {
        try
        {
            if(error==null) return 0;
            if(error.networkResponse==null) return 0;
            else if(error.networkResponse.data==null) return 0;
            String response = new String(error.networkResponse.data,"utf-8");
            JSONObject obj = new JSONObject(response);
            JSONObject errorObj = obj.getJSONObject("error");
            return errorObj.getInt(name);
        }
        catch (JSONException | UnsupportedEncodingException e) {
            return 0;
        }
    }

    /**
     * Same lookup as getErrorCode, but for any named string field of the error object.
     */
    public static String getErrorString(VolleyError error,String name)
    {
        try
        {
            if(error==null) return null;
            if(error.networkResponse==null) return null;
            else if(error.networkResponse.data==null) return null;
            String response = new String(error.networkResponse.data,"utf-8");
            JSONObject obj = new JSONObject(response);
            JSONObject errorObj = obj.getJSONObject("error");
            return errorObj.getString(name);
        }
        catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public abstract void error(VolleyError error,String code);
    public abstract void response(T response);

    @Override
    public void onErrorResponse(VolleyError error)
    {
        error.printStackTrace();
        String errorCode = getErrorCode(error);
        // Any failure without a readable code, such as a timeout or a non-JSON body, is reported
        // as "no_internet".
        if(errorCode==null) errorCode="no_internet";
        error(error,errorCode);
    }

    @Override
    public void onResponse(String response) {
        // For a String target the raw body is cast through unchanged; for any other class, e.g. a
        // User class, Gson maps the JSON fields onto a new instance.
        if(!tClass.equals(String.class)) response(new Gson().fromJson(response,tClass));
        else response((T)response);
    }
}
