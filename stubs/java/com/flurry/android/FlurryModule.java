// Stand-in for Flurry's com.flurry.android.FlurryModule: a module added to FlurryAgent.Builder.
package com.flurry.android;

public interface FlurryModule {
}
