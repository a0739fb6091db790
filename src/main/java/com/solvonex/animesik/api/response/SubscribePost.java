/*
 * Carries one flag saying whether to subscribe to posts, set at construction and changeable
 * through its setter.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class SubscribePost implements Serializable {

    private boolean subscribe_to_posts;

    public SubscribePost(boolean subscribeToPostsBtn) {
        subscribe_to_posts = subscribeToPostsBtn;
    }

    public boolean isSubscribePosts() {
        return subscribe_to_posts;
    }

    public void setSubscribePosts(boolean subscribe_to_posts) {
        this.subscribe_to_posts = subscribe_to_posts;
    }
}
