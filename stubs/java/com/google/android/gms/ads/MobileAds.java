// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds: no ad network here; initializing
// does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
