/*
 * Turns a flat list of strings into key/value pairs and sends the same event name and pairs to
 * each analytics service, in three shapes: a Bundle for Firebase, a String map for Flurry and a
 * JSON object for Amplitude. The activity and fragment variants take the Firebase instance from
 * the screen object instead of looking it up through a Context. The fragment variant with
 * parameters goes through the activity variant, using the fragment's base activity. User
 * properties use the same pairing but feed only Amplitude.
 */
package com.solvonex.animesik.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.fragment.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to Firebase Analytics, Flurry and Amplitude. Every method catches all exceptions, so
 * logging never interrupts the caller.
 */
public class AnalyticsLogger {
    /**
     * Firebase is looked up through the Context, and a null context sends nothing. Each complete
     * pair goes into all three containers, and a duplicate key keeps its last value in each of
     * them.
     */
    public static void logEvent(Context context, String event, String... keyValues) {
        try {
            if (context != null) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                Map<String, String> eventParams = new HashMap<>();
                JSONObject params = new JSONObject();
                String key = null;
                String value = null;
                // keyValues is read as key, value, key, value: a string fills key when key is
                // empty and fills value otherwise, and once both are set the pair is stored and
                // both reset. For example, ("a","1","b") sends only a=1, and the trailing "b" is
                // dropped as an unpaired key. A null string leaves its slot empty, so ("a", null,
                // "1") still sends a=1.
                for (String keyValue : keyValues) {
                    if (key == null) {
                        key = keyValue;
                    } else {
                        value = keyValue;
                    }
                    if (key != null && value != null) {
                        bundle.putString(key, value);
                        eventParams.put(key, value);
                        // The pair is already in the Bundle and the map, so a failing JSON put
                        // drops it only from Amplitude.
                        try {
                            params.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        key = null;
                        value = null;
                    }

                }
                // Firebase still receives an empty Bundle when no pair was complete.
                firebaseAnalytics.logEvent(event, bundle);
                FlurryAgent.logEvent(event, eventParams);
                Amplitude.getInstance().logEvent(event, params);
                Log.d("o_O", params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the event with no parameters: Firebase gets an empty Bundle and the other two services
     * get only the name. A null activity sends nothing.
     */
    public static void logSimpleEvent(BaseMediaActivity activity, String event) {
        try {
            if (activity != null) {
                FirebaseAnalytics firebaseAnalytics = activity.getFirebase();
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(event, bundle);
                FlurryAgent.logEvent(event);
                Amplitude.getInstance().logEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same pairing and three-way send as logEvent, but takes the Firebase instance from
     * the activity. A null activity sends nothing.
     */
    public static void logActivityEvent(BaseMediaActivity activity, String event, String... keyValues) {
        try {
            if (activity != null) {
                FirebaseAnalytics firebaseAnalytics = activity.getFirebase();
                Bundle bundle = new Bundle();
                Map<String, String> eventParams = new HashMap<>();
                JSONObject params = new JSONObject();

                String key = null;
                String value = null;
                for (String keyValue : keyValues) {
                    if (key == null) {
                        key = keyValue;
                    } else {
                        value = keyValue;
                    }
                    if (key != null && value != null) {
                        bundle.putString(key, value);
                        eventParams.put(key, value);
                        try {
                            params.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        key = null;
                        value = null;
                    }
                }
                firebaseAnalytics.logEvent(event, bundle);
                FlurryAgent.logEvent(event, eventParams);
                Amplitude.getInstance().logEvent(event, params);
                Log.d("o_O", params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null fragment makes getFirebase() throw inside the try, so the catch prints the error and
     * nothing is sent.
     */
    public static void logFragmentEvent(BaseFragment fragment, String event) {
        try {
            FirebaseAnalytics firebaseAnalytics = fragment.getFirebase();
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(event, bundle);
            FlurryAgent.logEvent(event);
            Amplitude.getInstance().logEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends through logActivityEvent with the fragment's base activity, so a null base activity
     * sends nothing there.
     */
    public static void logFragmentEventWithParams(BaseFragment fragment, String event, String... keyValues) {
        logActivityEvent(fragment.getBaseActivity(), event, keyValues);
    }

    /**
     * Pairs go only to Amplitude's user properties, not to Firebase or Flurry.
     */
    public static void logUserProperties(BaseMediaActivity activity, String... keyValues) {
        try {
            if (activity != null) {
                JSONObject params = new JSONObject();
                String key = null;
                String value = null;
                for (String keyValue : keyValues) {
                    if (key == null) {
                        key = keyValue;
                    } else {
                        value = keyValue;
                    }
                    if (key != null && value != null) {
                        try {
                            params.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        key = null;
                        value = null;
                    }
                }
                // Amplitude is called even with an empty object when no pair was complete.
                Amplitude.getInstance().setUserProperties(params);
                Log.d("o_O", params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
