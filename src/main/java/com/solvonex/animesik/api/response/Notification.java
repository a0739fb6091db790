/*
 * Holds one notification: coins and likes, whether it was doubled, the sending account, a post
 * with its id, a type code and an update time. Two getters shape values for display:
 * getDisplayCoins truncates the coins, and getFromAccount replaces a null sender with an empty
 * account.
 */
package com.solvonex.animesik.api.response;

public class Notification {

	private float coins;
	private boolean doubled;
	private AccountResponse from_account;
	private int id;
	private int likes;
	private NotificationPost post;
	private int post_id;
	private int type;
	private String updatedAt;

	public float getCoins() {
		return coins;
	}

	/**
	 * The cast truncates toward zero, so 2.9 shows as "2" and -1.5 as "-1". Unlike
	 * Configs.getDisplayReward, fractions are always dropped.
	 */
	public String getDisplayCoins() {
		return "" + (int) coins;
	}

	public AccountResponse getFromAccount() {
		// On null this returns a new empty AccountResponse without storing it, so its getters give
		// defaults and setters on it are lost.
		return from_account == null ? new AccountResponse() : from_account;
	}

	public int getId() {
		return id;
	}

	public int getLikes() {
		return likes;
	}

	/**
	 * Has no setter, so it stays null unless filled in without these accessors; post_id can be set
	 * on its own.
	 */
	public NotificationPost getPost() {
		return post;
	}

	public int getPostId() {
		return post_id;
	}

	public int getType() {
		return type;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public boolean isDoubled() {
		return doubled;
	}

	public void setCoins(float coins) {
		this.coins = coins;
	}

	public void setDoubled(boolean doubled) {
		this.doubled = doubled;
	}

	public void setFromAccount(AccountResponse from_account) {
		this.from_account = from_account;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setPostId(int post_id) {
		this.post_id = post_id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
