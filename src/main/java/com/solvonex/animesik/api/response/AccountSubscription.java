/*
 * Pairs two account ids, named subscriber and subscription, with creation and update timestamps
 * kept as strings. Follower attaches one of these records to an account. Each id defaults to zero
 * until it is set.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class AccountSubscription implements Serializable {

	private String createdAt;
	private int subscriber_account_id;
	private int subscription_account_id;
	private String updatedAt;

	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * Returns subscriber_account_id; getSubscriptionAccountId returns the other id of the pair.
	 */
	public int getSubscriberAccountId() {
		return subscriber_account_id;
	}

	public int getSubscriptionAccountId() {
		return subscription_account_id;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setSubscriberAccountId(int subscriber_account_id) {
		this.subscriber_account_id = subscriber_account_id;
	}

	public void setSubscriptionAccountId(int subscription_account_id) {
		this.subscription_account_id = subscription_account_id;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
}
