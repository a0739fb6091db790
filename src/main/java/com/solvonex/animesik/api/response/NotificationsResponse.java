/*
 * Wraps the notification list of a response; the getter returns the field unchanged.
 */
package com.solvonex.animesik.api.response;

import java.util.List;

public class NotificationsResponse {
    private List<Notification> notifications;

    public List<Notification> getNotifications() {
        return notifications;
    }
}
