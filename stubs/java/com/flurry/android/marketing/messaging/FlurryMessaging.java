// Stand-in for Flurry Push's com.flurry.android.marketing.messaging.FlurryMessaging: attaches a Flurry
// message to an Intent (its title, body and app data as extras).
package com.flurry.android.marketing.messaging;

import android.content.Intent;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import java.util.HashMap;

public final class FlurryMessaging {
    public static void addFlurryMessageToIntentExtras(Intent intent, FlurryMessage flurryMessage) {
        intent.putExtra("flurry_message_title", flurryMessage.getTitle());
        intent.putExtra("flurry_message_body", flurryMessage.getBody());
        intent.putExtra("flurry_message_app_data", new HashMap<>(flurryMessage.getAppData()));
    }
}
