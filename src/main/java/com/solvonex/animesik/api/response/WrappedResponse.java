/*
 * Container for a response that may carry a post, a comment, an account, a notification and a
 * daily like count. Each part has its own getter and setter, and no part depends on another.
 */
package com.solvonex.animesik.api.response;

public class WrappedResponse {

    private Post post;
    private Comment comment;
    private AccountResponse account;
    /**
     * Stays 0 when never set, so a 0 here cannot tell an absent count from a real zero.
     */
    private int daily_likes;
    private Notification notification;

    /**
     * Leaves every object field null and daily_likes at 0.
     */
    public WrappedResponse() {

    }

    public AccountResponse getAccount() {
        return account;
    }

    public Comment getComment() {
        return comment;
    }

    public int getDaily_likes() {
        return daily_likes;
    }

    public Notification getNotification() {
        return notification;
    }

    public Post getPost() {
        return post;
    }

    public void setAccount(AccountResponse account) {
        this.account = account;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setDaily_likes(int daily_likes) {
        this.daily_likes = daily_likes;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setPost(Post post) {
        this.post = post;
    }

}
