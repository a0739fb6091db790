// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: nothing is sent;
// events and user properties are kept in memory and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Logged events in order, each as {name, params}. */
    final List<Object[]> events = new ArrayList<>();
    final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Object[]{name, params});
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.d("FirebaseAnalytics", "setUserProperty " + name + "=" + value);
    }
}
