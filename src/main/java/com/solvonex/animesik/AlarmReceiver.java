/*
 * Shows a reminder notification when it receives a broadcast whose action is BACK_SOON; tapping it
 * opens NewNavigationActivity and the notification then dismisses itself. It posts with
 * notification id 1001010, the same id MessagingNotificationListener uses, so whichever posts last
 * replaces the other.
 */
package com.solvonex.animesik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solvonex.animesik.activity.NewNavigationActivity;

public class AlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a broadcast with no action, is ignored; the null check comes first
		// so equals is never called on null.
		if(intent.getAction() != null && intent.getAction().equals("BACK_SOON")) {
			NotificationCompat.Builder builder;
			// On Android 8.0 and later the builder is tied to channel BACK_SOON; older versions
			// have no channels and use the channel-less constructor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new NotificationCompat.Builder(context, "BACK_SOON");
			} else {
				builder = new NotificationCompat.Builder(context);
			}

			Intent goToNavigationIntent = new Intent(context, NewNavigationActivity.class);
			goToNavigationIntent.setAction("BACK_SOON");

			String message = context.getResources().getString(R.string.Create_your_first_meme);
			builder.setSmallIcon(getNotificationIcon());
			builder.setContentTitle(context.getResources().getString(R.string.app_name));
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(message);
			builder.setStyle(bigTextStyle);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setContentText(message);
			builder.setChannelId("BACK_SOON");

			// Request code 0 with FLAG_UPDATE_CURRENT reuses an existing pending intent for the
			// same activity and action instead of creating a second one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, goToNavigationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setAutoCancel(true);
			builder.setSound(defaultSound);
			builder.setContentIntent(contentIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// On Android 8.0 and later the channel must exist before notify or the notification is
			// not shown; creating a channel that already exists keeps it and does not reset
			// settings the user changed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel("BACK_SOON", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}

			notificationManager.notify(1001010, builder.build());
		}
	}


	/**
	 * Returns the drawable notification icon from Lollipop onward and the launcher icon on older
	 * versions.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return useWhiteIcon ? R.drawable.ic_notification_base : R.mipmap.ic_launcher;
	}

}
