/*
 * Sets up app-wide services once per process: multidex, crash reporting, Amplitude analytics,
 * Flurry messaging with a MessagingNotificationListener, the billing client and the saved night
 * mode. It also registers itself for activity lifecycle callbacks to track which activity is
 * resumed. getCurrentActivity exposes that to the notification listener, which uses it to decide
 * whether a private-message push needs a notification.
 */
package com.solvonex.animesik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LifecycleObserver;
import androidx.multidex.MultiDex;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvonex.animesik.util.BillingClientLifecycle;

public class AnimesikApplication extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

	private Activity currentActivity = null;

	public BillingClientLifecycle billingClientLifecycle;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext, before onCreate runs, so classes in secondary dex files
		// can be loaded by the rest of startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		AmplitudeClient sdk = Amplitude.getInstance();
		sdk.initialize(this, "YOUR_ANALYTICS_API_KEY");
		// Amplitude uses the advertising id as its device id and tracks foreground sessions
		// through this application.
		sdk.useAdvertisingIdForDeviceId();
		sdk.enableForegroundTracking(this);

		MessagingNotificationListener listener = new MessagingNotificationListener(this);


		// Flurry posts its own notifications on channel flurry_animesik_channel with this icon and
		// accent colour, and passes receipts, clicks, token refreshes and non-Flurry pushes to the
		// listener.
		FlurryMarketingOptions options =
				new FlurryMarketingOptions.Builder()
						.setupMessagingWithAutoIntegration()
						.withDefaultNotificationChannelId("flurry_animesik_channel")
						.withDefaultNotificationIconResourceId(R.drawable.ic_notification_base)
						.withDefaultNotificationIconAccentColor(getResources().getColor(R.color.light_gray_inform))
						.withFlurryMessagingListener(listener)
						.build();

		FlurryMarketingModule flurryMarketingModule = new FlurryMarketingModule(options);

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withModule(flurryMarketingModule)
				.build(this, "YOUR_FLURRY_API_KEY");

		getApplicationContext();

		// Stored in a public field for other code that reaches this Application.
		billingClientLifecycle = BillingClientLifecycle.getInstance(this);

		registerActivityLifecycleCallbacks(this);

		// night mode
		SharedPreferences sharedPref = getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
		// Reads the mode stored under ConfigPrefs; with nothing stored it follows the system
		// setting. Applying it here makes it take effect before the first activity is created.
		int night_mode_int = sharedPref.getInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

		AppCompatDelegate.setDefaultNightMode(night_mode_int);

	}

	public Activity getCurrentActivity() {
		return currentActivity;

	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	/**
	 * The resumed activity becomes the current one; pausing or destroying it clears it again, so
	 * null means no activity of this app is in the foreground.
	 */
	@Override
	public void onActivityResumed(Activity activity) {
		this.currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		this.forgetActivity(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		this.forgetActivity(activity);
	}

	/**
	 * Clears only if the given activity is still the current one. When activity A opens B, A
	 * pauses, then B resumes and becomes current, and A may be destroyed later; without this check
	 * that later call would wipe B.
	 */
	private void forgetActivity(Activity activity) {
		if(activity.equals(this.currentActivity)) {
			this.currentActivity = null;
		}
	}
}
