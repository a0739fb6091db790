// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd: the app only declares a field
// of this type; no interstitial is ever loaded here.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }
}
