// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerSupportFragment:
// an empty fragment. The YouTube app's player service is not installed here, so initialize reports
// SERVICE_MISSING to its listener on the main looper, as the real fragment does on such a device.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING));
    }
}
