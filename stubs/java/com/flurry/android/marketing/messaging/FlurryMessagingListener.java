// Stand-in for Flurry Push's com.flurry.android.marketing.messaging.FlurryMessagingListener: told about
// Flurry notifications, token refreshes and other (e.g. FCM RemoteMessage) pushes.
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public interface FlurryMessagingListener {
    boolean onNotificationReceived(FlurryMessage flurryMessage);

    boolean onNotificationClicked(FlurryMessage flurryMessage);

    void onNotificationCancelled(FlurryMessage flurryMessage);

    void onTokenRefresh(String token);

    void onNonFlurryNotificationReceived(Object message);
}
