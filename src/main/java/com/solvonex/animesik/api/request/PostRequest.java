/*
 * Holds one post's data: the author account, comments, tags, media links, vote lists and counts, a
 * score, and the caller's own vote state. Field names use snake_case while most accessors use
 * camelCase, and a few accessors keep the underscore spelling. The two toggle methods change only
 * the own-vote flags and leave counts and vote lists as they are.
 */
package com.solvonex.animesik.api.request;

import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.api.response.Vote;

import java.io.Serializable;
import java.util.List;

public class PostRequest implements Serializable {

	private AccountResponse account;
	private boolean banned;
	private List<Comment> comments;
	private Integer comments_count;
	private String createdAt;
	private boolean downvoted_by_own;
	private List<Vote> downvotes;
	private int downvotes_count;
	private String description;
	private int id;
	private String image_link;
	private String language;
	private List<Vote> last_upvotes;
	private String promotion_date;
	private double score;
	private List<String> tags;
	private String text_on_image;
	private String title;
	private boolean upvoted_by_own;
	private int upvotes_count;
	private String video_link;

	/**
	 * Title and description start as empty strings rather than null; every other field keeps its
	 * Java default of null, false or zero.
	 */
	public PostRequest() {
		title = "";
		description = "";
	}

	/**
	 * Sets only the four values a new post is built from; unlike the no-argument constructor, a
	 * null title or description stays null here.
	 */
	public PostRequest(String image_link, String title, String description, String language) {
		this.image_link = image_link;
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

	/**
	 * The count is a boxed Integer, so it can be null, and unboxing it into an int would throw a
	 * NullPointerException.
	 */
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

	public String getImageLink() {
		return image_link;
	}

	/**
	 * Reads the same image_link field as getImageLink; only the spelling of the name differs.
	 */
	public String getImage_link() {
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

	public List<String> getTags() {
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

	/**
	 * Returns last_upvotes, which has no setter, so it only holds what was filled in without these
	 * accessors.
	 */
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

	public void setTags(List<String> tags) {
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
	 * Clears an existing own downvote, or sets one and clears any own upvote, so this method never
	 * leaves both flags set. Example: upvoted true and downvoted false becomes upvoted false and
	 * downvoted true. The counts do not change.
	 */
	public void toggleDislike() {
		if (isDownvotedByOwn()) {
			setDownvotedByOwn(false);
		} else {
			setUpvotedByOwn(false);
			setDownvotedByOwn(true);
		}
	}

	/**
	 * Mirrors toggleDislike: it clears an own upvote, or sets one and drops any own downvote.
	 * Example: downvoted true and upvoted false becomes upvoted true and downvoted false.
	 */
	public void toggleLike() {
		if (isUpvotedByOwn()) {
			setUpvotedByOwn(false);
		} else {
			setUpvotedByOwn(true);
			setDownvotedByOwn(false);
		}
	}
}
