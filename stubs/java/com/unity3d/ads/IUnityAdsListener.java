// Stand-in for Unity Ads' com.unity3d.ads.IUnityAdsListener: told about full-screen ads (none are ever
// ready here: Unity Ads has no fill).
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
