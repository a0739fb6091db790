// Stand-in for Flurry Push's com.flurry.android.marketing.messaging.notification.FlurryMessage: a Flurry
// push with its title, body and app data (made only inside this package, as the real one is made by Flurry).
package com.flurry.android.marketing.messaging.notification;

import java.util.HashMap;
import java.util.Map;

public class FlurryMessage {
    private final String title;
    private final String body;
    private final HashMap<String, String> appData;

    FlurryMessage(String title, String body, Map<String, String> appData) {
        this.title = title;
        this.body = body;
        this.appData = new HashMap<>(appData);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public HashMap<String, String> getAppData() {
        return appData;
    }
}
