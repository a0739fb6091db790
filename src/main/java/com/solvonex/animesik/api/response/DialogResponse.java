/*
 * Describes a conversation between two accounts: both account objects and their ids, an archive
 * time for each side, a privacy flag, the message list and timestamps. It has getters only, so
 * every value has to be filled in without these accessors.
 */
package com.solvonex.animesik.api.response;

import com.solvonex.animesik.api.request.UserMessage;

import java.util.ArrayList;

public class DialogResponse {

	private AccountResponse account_1;
	private long account_1_id;
	private AccountResponse account_2;
	private long account_2_id;
	/**
	 * Numbered to match account_1; archived_2_at belongs with account_2.
	 */
	private String archived_1_at;
	private String archived_2_at;
	private String createdAt;
	private long id;
	private boolean is_private;
	private ArrayList<UserMessage> messages;
	private String updatedAt;

	public AccountResponse getAccount_1() {
		return account_1;
	}

	public long getAccount_1_id() {
		return account_1_id;
	}

	public AccountResponse getAccount_2() {
		return account_2;
	}

	public long getAccount_2_id() {
		return account_2_id;
	}

	public String getArchived_1_at() {
		return archived_1_at;
	}

	public String getArchived_2_at() {
		return archived_2_at;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public long getId() {
		return id;
	}

	/**
	 * Returns the stored ArrayList itself, which may be null if no messages were filled in.
	 */
	public ArrayList<UserMessage> getMessages() {
		return messages;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public boolean is_private() {
		return is_private;
	}
}
