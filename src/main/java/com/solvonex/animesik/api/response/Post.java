/*
 * Carries one post with its author, comments, tags, vote counts and the current account's own vote
 * state. Most members only store and return fields. toggleLike and toggleDislike are the only
 * logic: they flip the own-vote flags, and whenever one flag is set the other is cleared. Vote
 * counts are stored separately, and the toggles leave them unchanged.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;
import java.util.List;

public class Post implements Serializable {

    /**
     * Boxed, so it may be null when no count was supplied, unlike the int vote counts, which
     * default to 0.
     */
    private Integer comments_count;
    private AccountResponse account;
    private List<Comment> comments;
    private String createdAt;
    private String title;
    private String description;
    private int id;
    private String image_link;
    private String video_link;
    private int upvotes_count;
    private int downvotes_count;
    private List<PostTag> tags;
    private String language;
    /**
     * Whether the current account voted on this post. Each toggle that sets one of these flags
     * clears the other.
     */
    private boolean upvoted_by_own;
    private boolean downvoted_by_own;
    private boolean banned;
    private List<Vote> downvotes;
    /**
     * Holds only the latest upvotes and is returned by getVotes; downvotes has its own list.
     */
    private List<Vote> last_upvotes;
    private String promotion_date;
    private double score;
    private String text_on_image;
    /**
     * Sets only the image, title, description and language. Numbers and flags keep their defaults
     * of 0 and false, and the account, lists and comment count stay null.
     */
    public Post(String imageUrl, String title, String description, String language) {
        this.image_link = imageUrl;
        this.title = title;
        this.description = description;
        this.language = language;
    }
    public AccountResponse getAccount() {
        return account;
    }
    public List<Comment> getComments() {
        return comments;
    }
    public Integer getCommentsCount() {
        return comments_count;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public String getDescription() {
        return description;
    }
    public List<Vote> getDownVotes() {
        return downvotes;
    }
    public int getDownvotesCount() {
        return downvotes_count;
    }
    public int getId() {
        return id;
    }
    /**
     * Reads the same field as getImageLink.
     */
    public String getImage_link() {
        return image_link;
    }
    public String getImageLink(){
        return image_link;
    }
    public String getLanguage() {
        return language;
    }
    public String getPromotion_date() {
        return promotion_date;
    }
    public double getScore() {
        return score;
    }
    public List<PostTag> getTags() {
        return tags;
    }
    public String getTextOnImage() {
        return text_on_image;
    }
    public String getTitle() {
        return title;
    }
    public int getUpvotesCount() {
        return upvotes_count;
    }
    public String getVideoLink() {
        return video_link;
    }
    public List<Vote> getVotes() {
        return last_upvotes;
    }
    public boolean isBanned() {
        return banned;
    }
    public boolean isDownvotedByOwn() {
        return downvoted_by_own;
    }
    public boolean isUpvotedByOwn() {
        return upvoted_by_own;
    }
    public void setAccount(AccountResponse account) {
        this.account = account;
    }
    public void setBanned(boolean banned) {
        this.banned = banned;
    }
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
    public void setCommentsCount(Integer comments_count) {
        this.comments_count = comments_count;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setDownvotedByOwn(boolean downvoted_by_own) {
        this.downvoted_by_own = downvoted_by_own;
    }
    public void setDownvotesCount(int downvotes_count) {
        this.downvotes_count = downvotes_count;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setImageLink(String image_link) {
        this.image_link = image_link;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public void setPromotion_date(String promotion_date) {
        this.promotion_date = promotion_date;
    }
    public void setScore(double score) {
        this.score = score;
    }
    public void setTags(List<PostTag> tags) {
        this.tags = tags;
    }
    public void setTextOnImage(String text_on_image) {
        this.text_on_image = text_on_image;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setUpvotedByOwn(boolean upvoted_by_own) {
        this.upvoted_by_own = upvoted_by_own;
    }
    public void setUpvotesCount(int upvotes_count) {
        this.upvotes_count = upvotes_count;
    }
    public void setVideoLink(String video_link) {
        this.video_link = video_link;
    }

    /**
     * Title and description start as empty strings rather than null.
     */
    public Post() {
        title = "";
        description = "";
    }

    /**
     * A second dislike clears the downvote; otherwise the post becomes downvoted and any upvote is
     * cleared. Counts are not adjusted here, so displayed totals must be updated separately.
     */
    public void toggleDislike() {
        if(isDownvotedByOwn()){
            setDownvotedByOwn(false);
        }else{
            setUpvotedByOwn(false);
            setDownvotedByOwn(true);
        }
    }

    /**
     * Mirrors toggleDislike: a second like clears the upvote; otherwise upvoted is set and
     * downvoted is cleared.
     */
    public void toggleLike() {

        if(isUpvotedByOwn()){
            setUpvotedByOwn(false);
        }else{
            setUpvotedByOwn(true);
            setDownvotedByOwn(false);
        }
    }
}
