// Stand-in for Unity Ads' com.unity3d.ads.UnityAds: no ad network here; initializing only marks the SDK
// initialized, and no placement ever gets an ad (no fill).
package com.unity3d.ads;

import android.app.Activity;

import java.util.LinkedHashSet;
import java.util.Set;

public final class UnityAds {
    private static boolean initialized;
    private static final Set<IUnityAdsListener> listeners = new LinkedHashSet<>();

    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }
}
