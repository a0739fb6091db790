/*
 * Holds a notification's numeric id and image link, exposed only through getters; nothing here
 * sets them.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class NotificationPost implements Serializable {

    private long id;
    private String image_link;

    public long getId() {
        return id;
    }

    public String getImageLink() {
        return image_link;
    }
}
