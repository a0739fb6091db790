/*
 * Handles Flurry messaging callbacks and turns other push messages into local notifications.
 * Flurry-sent notifications are left to Flurry, while a click on one carrying a deeplink value
 * opens that link. Token refreshes are sent to the account server when the user is signed in.
 * Other pushes arrive as a RemoteMessage and are routed by their data type into one notification
 * on channel animesik_001 that opens NewNavigationActivity with extras for that type. Private
 * messages also go out as a local broadcast, and the resumed activity from AnimesikApplication
 * decides whether they notify.
 */
package com.solvonex.animesik;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.prefs.AppPreferences;

/**
 * Receives notification receipts, notification clicks and token refreshes from Flurry messaging,
 * and shows notifications for other push messages.
 */

public class MessagingNotificationListener implements FlurryMessagingListener {

	/**
	 * Used to start activities, read resources and preferences, post notifications, and reach
	 * AnimesikApplication through getApplicationContext, so the cast in the private-message branch
	 * needs this context to belong to that application.
	 */
	Context context;

	public MessagingNotificationListener(Context context) {
		this.context = context;
	}
	/** The default tag used for logging */
	static final String TAG = "com.solvonex.animesik.a";

	@Override
	public boolean onNotificationReceived(FlurryMessage flurryMessage) {
		return false;
	}
	/**
	 * Opens the deep link from the message's app data, if there is one.
	 * <p>
	 * Returns true when the click was handled here, false otherwise.
	 */
	@Override
	public boolean onNotificationClicked(FlurryMessage flurryMessage) {
		boolean clickHandled = false;
		if (flurryMessage.getAppData() != null &&
				flurryMessage.getAppData().containsKey("deeplink")) {
			String deepLinkUrl = flurryMessage.getAppData().get("deeplink");
			Intent clickIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because the stored context need not be an Activity; CLEAR_TOP
			// removes activities above an existing instance of the target.
			clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			clickIntent.setData(Uri.parse(deepLinkUrl));
			FlurryMessaging.addFlurryMessageToIntentExtras(clickIntent, flurryMessage);
			context.startActivity(clickIntent);
			clickHandled = true;
		}
		return clickHandled;
	}

	/**
	 * Called when the notification is cancelled
	 */
	@Override
	public void onNotificationCancelled(FlurryMessage flurryMessage) {
		Log.d(TAG, "Notification cancelled!");
	}

	/**
	 * Called when the push token is refreshed.
	 */
	@Override
	public void onTokenRefresh(String deviceToken) {
		Log.d(TAG, "Token refreshed");

		AppPreferences appPreferences = new AppPreferences(context);
		RequestManager requestManager = RequestManager.getInstance(context);

		// Sends the token only when a user is signed in (account token present) and the stored
		// push token is missing or differs. For example, stored a with new b sends an update,
		// while a refresh to the same a sends nothing.
		if(appPreferences.getAccount().getToken() != null && (appPreferences.getAccount().getAndroid_push_token() == null || !appPreferences.getAccount().getAndroid_push_token().equals(deviceToken))) {
			AccountResponse accountResponse = new AccountResponse();
			accountResponse.setAndroid_push_token(deviceToken);
			requestManager.updateAccount(appPreferences.getAccount().getToken(), accountResponse, new LogListener<AccountResponse>(AccountResponse.class) {
				@Override
				public void response(AccountResponse data) {
					// On success the account returned by the server replaces the stored one.
					appPreferences.setAccount(data);
				}

				// Errors leave the stored account unchanged, so a later refresh with a different
				// token sends it again.
				@Override
				public void error(VolleyError error, String reason) {

				}
			});


		}


	}

	@Override
	public void onNonFlurryNotificationReceived(Object object) {
		NotificationCompat.Builder builder;
		// Before Android 8.0 there are no channels, so the channel-less constructor is used and
		// the setChannelId calls below have no effect there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(context, "animesik_001");
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		
		Intent goToNavigationIntent = null;

		// Only RemoteMessage objects are handled; for anything else no notification is posted.
		if(object instanceof RemoteMessage) {
			AppPreferences appPreferences = new AppPreferences(MessagingNotificationListener.this.context);
			RemoteMessage notification = (RemoteMessage) object;

			// A push with an empty data map is shown as plain text from its notification body, so
			// it must carry a notification payload.
			if(notification.getData().size() == 0) {
				goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
				builder.setSmallIcon(getNotificationIcon());
				builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(notification.getNotification().getBody());
				builder.setStyle(bigTextStyle);
				builder.setContentText(notification.getNotification().getBody());
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setChannelId("animesik_001");
			} else {

				String type = notification.getData().get("type");
				// A push without a type may be limited to one language or country before it is
				// shown.
				if(type == null) {
					String language = notification.getData().get("language");
					// Language and country are compared case-insensitively with the device default
					// locale, and a missing key applies no filter. On an en_US device, language EN
					// passes, while country DE returns without a notification.
					if(language != null) if(!language.toLowerCase().equals(java.util.Locale.getDefault().getLanguage().toLowerCase())) {
						return;
					}
					String country = notification.getData().get("country");
					if(country != null) if(!country.toLowerCase().equals(java.util.Locale.getDefault().getCountry().toLowerCase())) {
						return;
					}
					// An optional link is passed to NewNavigationActivity as the link extra.
					if(notification.getData().get("link") != null) {
						goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class)
								.putExtra("link", notification.getData().get("link"));
					} else {
						goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					}

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(notification.getNotification().getBody());
					builder.setStyle(bigTextStyle);
					builder.setContentText(notification.getNotification().getBody());
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setChannelId("animesik_001");
				} else if(type.equals("private_message")) {

					// The resumed activity, or null when no activity of the app is in the
					// foreground, decides whether a notification is needed.
					Activity currentActivity = ((AnimesikApplication) MessagingNotificationListener.this.context.getApplicationContext()).getCurrentActivity();

					if(currentActivity != null) {
						// If MessagesActivity is in front, the click intent stays null, so only
						// the local broadcast below is sent and no notification is posted.
						if(!(currentActivity instanceof MessagesActivity)) {
							goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
							goToNavigationIntent.putExtra("text", notification.getData().get("text"));
							goToNavigationIntent.putExtra("link", notification.getData().get("link"));
							goToNavigationIntent.putExtra("account_id", notification.getData().get("account_id"));
						}
					} else {
						goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
						goToNavigationIntent.putExtra("text", notification.getData().get("text"));
						goToNavigationIntent.putExtra("link", notification.getData().get("link"));
						goToNavigationIntent.putExtra("account_id", notification.getData().get("account_id"));
					}

					// send to activity
					Intent messageIntent = new Intent("IntentMessage");
					messageIntent.putExtra("nickname", notification.getData().get("nickname"));
					messageIntent.putExtra("text", notification.getData().get("text"));
					messageIntent.putExtra("link", notification.getData().get("link"));
					messageIntent.putExtra("account_id", notification.getData().get("account_id"));
					messageIntent.putExtra("createdAt", notification.getData().get("createdAt"));
					LocalBroadcastManager.getInstance(MessagingNotificationListener.this.context).sendBroadcast(messageIntent);

					String title = notification.getData().get("nickname")+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.sent_you);
					String body = notification.getData().get("text");

					String link = notification.getData().get("link");

					// With a non-empty link the body becomes the localized Image string instead of
					// the message text.
					if(link != null && !link.isEmpty()) {
						body = MessagingNotificationListener.this.context.getResources().getString(R.string.Image);
					}

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(title);
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(body);
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(body);
					builder.setChannelId("animesik_001");

				} else if(type.equals("post_upvoted")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", "post_commented");
					goToNavigationIntent.putExtra("post_id", notification.getData().get("post_id"));
					goToNavigationIntent.putExtra("nickname", notification.getData().get("nickname"));

					String like = "";

					// The count picks the singular string below 2 and the plural one otherwise: 1
					// gives you_have_like formatted with 1, and 5 gives you_have_likes formatted
					// with 5. A missing or non-numeric count makes parseLong throw
					// NumberFormatException out of this method, so nothing is shown.
					if(Long.parseLong(notification.getData().get("post_likes_count")) < 2) {
						like = MessagingNotificationListener.this.context.getResources().getString(R.string.you_have_like, Long.valueOf(notification.getData().get("post_likes_count")));
					} else {
						like = MessagingNotificationListener.this.context.getResources().getString(R.string.you_have_likes, Long.valueOf(notification.getData().get("post_likes_count")));
					}

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(like);
					builder.setStyle(bigTextStyle);
					builder.setContentText(like);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setChannelId("animesik_001");

				} else if(type.equals("post_commented")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);
					goToNavigationIntent.putExtra("post_id", notification.getData().get("post_id"));
					goToNavigationIntent.putExtra("nickname", notification.getData().get("nickname"));

					String nickname = notification.getData().get("nickname");

					// A comment made under the account's own nickname produces no notification;
					// the method returns before anything is posted.
					if(nickname.equals(appPreferences.getAccount().getNickname())) {
						return;
					}

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.commented_your_post));
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.commented_your_post));
					builder.setChannelId("animesik_001");

				} else if(type.equals("mention_in_comment")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);
					goToNavigationIntent.putExtra("post_id", notification.getData().get("post_id"));
					goToNavigationIntent.putExtra("nickname", notification.getData().get("nickname"));

					String nickname = notification.getData().get("nickname");

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.mentioned_you_in_a_comment));
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.mentioned_you_in_a_comment));
					builder.setChannelId("animesik_001");

				} else if(type.equals("send_coins")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);
					goToNavigationIntent.putExtra("nickname", notification.getData().get("nickname"));

					// Because the line is built by string concatenation, a missing nickname, coins
					// or message value appears as the text null.
					String nickname = notification.getData().get("nickname");
					String coins = notification.getData().get("coins");
					String message = notification.getData().get("message");

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.sent_you)+" "+coins+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.Memecoins_str)+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.with_message)+" "+message);
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(nickname+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.sent_you)+" "+coins+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.Memecoins_str)+" "+MessagingNotificationListener.this.context.getResources().getString(R.string.with_message)+" "+message);
					builder.setChannelId("animesik_001");

				} else if(type.equals("reward_for_activity_10")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);

					String text = MessagingNotificationListener.this.context.getResources().getString(R.string.Reward_for_posting);

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(text);
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(text);
					builder.setChannelId("animesik_001");

				} else if(type.equals("reward_for_activity_11")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);

					String text = MessagingNotificationListener.this.context.getResources().getString(R.string.Reward_for_commenting);

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(text);
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(text);
					builder.setChannelId("animesik_001");

				} else if(type.equals("reward_for_activity_12")) {
					goToNavigationIntent = new Intent(MessagingNotificationListener.this.context, NewNavigationActivity.class);
					goToNavigationIntent.putExtra("type", type);

					String text = MessagingNotificationListener.this.context.getResources().getString(R.string.Reward_for_voting);

					builder.setSmallIcon(getNotificationIcon());
					builder.setContentTitle(MessagingNotificationListener.this.context.getResources().getString(R.string.app_name));
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(text);
					builder.setStyle(bigTextStyle);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setContentText(text);
					builder.setChannelId("animesik_001");

				}
			}

			// A type that matches no branch leaves the click intent null, so nothing is posted.
			if(goToNavigationIntent != null) {
				// A unique action makes each click intent distinct under Intent.filterEquals.
				// Because of that, FLAG_UPDATE_CURRENT with request code 0 creates a fresh pending
				// intent instead of overwriting the extras of an earlier one still held by a
				// notification.
				goToNavigationIntent.setAction(Long.toString(System.currentTimeMillis()));

				PendingIntent contentIntent = PendingIntent.getActivity(MessagingNotificationListener.this.context, 0, goToNavigationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				builder.setAutoCancel(true);
				builder.setSound(defaultSound);
				builder.setContentIntent(contentIntent);

				NotificationManager notificationManager = (NotificationManager) MessagingNotificationListener.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

				// On Android 8.0 and later the channel must exist before notify; creating it again
				// when it already exists keeps the settings the user chose.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.createNotificationChannel(new NotificationChannel("animesik_001", MessagingNotificationListener.this.context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				}

				// Every push and the BACK_SOON reminder use id 1001010, so a new notification
				// replaces the one shown before instead of stacking with it.
				notificationManager.notify(1001010, builder.build());
			}

		}
	}

	/**
	 * Makes the same choice as AlarmReceiver: the drawable icon from Lollipop onward and the
	 * launcher icon before that.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return useWhiteIcon ? R.drawable.ic_notification_base : R.mipmap.ic_launcher;
	}

}
