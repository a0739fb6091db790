// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent: nothing is sent; events are kept in
// memory and written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** Logged events in order, each as {name, params}. */
    static final List<Object[]> events = new ArrayList<>();

    public static void logEvent(String eventId) {
        logEvent(eventId, Collections.<String, String>emptyMap());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(new Object[]{eventId, parameters});
        Log.d("FlurryAgent", "logEvent " + eventId + " " + parameters);
    }

    public static class Builder {
        private final List<FlurryModule> modules = new ArrayList<>();

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withModule(FlurryModule module) {
            modules.add(module);
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d("FlurryAgent", "init with " + modules.size() + " module(s)");
        }
    }
}
