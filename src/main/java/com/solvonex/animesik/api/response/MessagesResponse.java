/*
 * Holds a conversation and its messages as a flat record: two participant ids, a further
 * account_id, an archive time for each participant, a privacy flag, timestamps and the list of
 * UserMessage entries. Only the message list can be replaced; the other fields can only be read.
 */
package com.solvonex.animesik.api.response;

import com.solvonex.animesik.api.request.UserMessage;

import java.util.List;

public class MessagesResponse {

	private long account_1_id;
	private long account_2_id;
	/**
	 * A third id kept beside account_1_id and account_2_id, with nothing in this class linking it
	 * to either one.
	 */
	private long account_id;
	private String archived_1_at;
	private String archived_2_at;
	private String createdAt;
	private long id;
	private boolean is_private;
	private List<UserMessage> messages;
	private String updatedAt;

	public long getAccount_1_id() {
		return account_1_id;
	}

	public long getAccount_2_id() {
		return account_2_id;
	}

	public long getAccount_id() {
		return account_id;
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
	 * May be null when no messages were filled in or a null list was set.
	 */
	public List<UserMessage> getMessages() {
		return messages;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public boolean isIs_private() {
		return is_private;
	}

	/**
	 * Replaces the messages list. It is the only setter here.
	 */
	public void setMessages(List<UserMessage> messages) {
		this.messages = messages;
	}
}
