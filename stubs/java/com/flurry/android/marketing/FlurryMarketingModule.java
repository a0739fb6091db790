// Stand-in for Flurry Push's com.flurry.android.marketing.FlurryMarketingModule: the push module added to
// FlurryAgent.Builder; it only keeps its options (no push service runs here).
package com.flurry.android.marketing;

import com.flurry.android.FlurryModule;

public class FlurryMarketingModule implements FlurryModule {
    private final FlurryMarketingOptions options;

    public FlurryMarketingModule(FlurryMarketingOptions options) {
        this.options = options;
    }
}
