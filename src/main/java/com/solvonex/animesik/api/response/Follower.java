/*
 * Extends AccountResponse with the AccountSubscription record that links it to another account.
 * That record sits in a field named exactly like its type.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class Follower extends AccountResponse implements Serializable {

	private AccountSubscription AccountSubscription;

	public AccountSubscription getAccountSubscription() {
		return AccountSubscription;
	}

	public void setAccountSubscription(AccountSubscription AccountSubscription) {
		this.AccountSubscription = AccountSubscription;
	}

}
