// Stand-in for Flurry Push's com.flurry.android.marketing.FlurryMarketingOptions: the push settings
// handed to FlurryMarketingModule (kept as given; no push service runs here).
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {
    private boolean autoIntegration;
    private String notificationChannelId;
    private int notificationIconResourceId;
    private int notificationIconAccentColor;
    private FlurryMessagingListener messagingListener;

    public static class Builder {
        private final FlurryMarketingOptions options = new FlurryMarketingOptions();

        public Builder setupMessagingWithAutoIntegration() {
            options.autoIntegration = true;
            return this;
        }

        public Builder withDefaultNotificationChannelId(String channelId) {
            options.notificationChannelId = channelId;
            return this;
        }

        public Builder withDefaultNotificationIconResourceId(int resourceId) {
            options.notificationIconResourceId = resourceId;
            return this;
        }

        public Builder withDefaultNotificationIconAccentColor(int color) {
            options.notificationIconAccentColor = color;
            return this;
        }

        public Builder withFlurryMessagingListener(FlurryMessagingListener listener) {
            options.messagingListener = listener;
            return this;
        }

        public FlurryMarketingOptions build() {
            return options;
        }
    }
}
