/*
 * Holds one comment on a post: its author, text, optional image, post id and vote data. Unlike
 * PostRequest, its toggle methods also change the matching count by one. They leave the opposite
 * vote flag and count as they are.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable {

	private AccountResponse account;
	/**
	 * Boxed so it can be absent; isBanned treats null as false, although setBanned always stores a
	 * non-null value.
	 */
	private Boolean banned;
	private String createdAt;
	private boolean downvoted_by_own;
	private List<Vote> downvotes;
	private int downvotes_count;
	private int id;
	private String image_link;
	private int post_id;
	private String text;
	private boolean upvoted_by_own;
	private List<Vote> upvotes;
	private int upvotes_count;

	/**
	 * Only the text is set; ids, votes and the author stay at their defaults.
	 */
	public Comment(String text) {
		this.text = text;
	}

	public AccountResponse getAccount() {
		return account;
	}

	public String getCreatedAt() {
		return createdAt;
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

	public int getPostId() {
		return post_id;
	}

	public String getText() {
		return text;
	}

	public int getUpvotesCount() {
		return upvotes_count;
	}

	/**
	 * Returns the upvotes list; downvotes are read through getDownVotes.
	 */
	public List<Vote> getVotes() {
		return upvotes;
	}

	public boolean isBanned() {
		if (banned == null) {
			return false;
		} else {
			return banned;
		}
	}

	public boolean isDownvoteByOwn() {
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

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImageLink(String image_link) {
		this.image_link = image_link;
	}

	public void setPostId(int post_id) {
		this.post_id = post_id;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Adds one to the count when the own downvote turns on and subtracts one when it turns off,
	 * then flips the flag. Example: count 3, not downvoted, becomes count 4, downvoted.
	 */
	public void toggleDislike() {
		if (!isDownvoteByOwn()) {
			downvotes_count += 1;
		} else {
			downvotes_count -= 1;
		}
		downvoted_by_own = !isDownvoteByOwn();
	}

	/**
	 * Works like toggleDislike for upvotes. Example: count 5, upvoted, becomes count 4, not
	 * upvoted.
	 */
	public void toggleLike() {
		if (!isUpvotedByOwn()) {
			upvotes_count += 1;
		} else {
			upvotes_count -= 1;
		}
		upvoted_by_own = !isUpvotedByOwn();
	}
}
