// Stand-in for Unity Ads' com.unity3d.services.banners.BannerView: an empty banner view; load() reports
// no fill (NO_FILL) to its listener on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class BannerView extends RelativeLayout {
    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill for placement " + placementId, BannerErrorCode.NO_FILL));
            }
        });
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }
}
