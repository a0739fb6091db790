// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics: no crash
// reports are sent; the setting only goes to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d("FirebaseCrashlytics", "collection enabled: " + enabled);
    }

}
