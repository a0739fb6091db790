// Stand-in for Unity Ads' com.unity3d.services.banners.BannerErrorCode: why a banner did not load.
package com.unity3d.services.banners;

public enum BannerErrorCode {UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL}
