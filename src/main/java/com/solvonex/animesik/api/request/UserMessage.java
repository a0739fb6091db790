/*
 * Holds one chat message: the author account id, text, an optional link, and the ids and
 * timestamps of its dialog and itself. Its three constructors fill different subsets, and there
 * are no setters. Fields a constructor skips, such as dialog_id, id and updatedAt, stay zero or
 * null.
 */
package com.solvonex.animesik.api.request;

import java.io.Serializable;

public class UserMessage implements Serializable {

	private long account_id;
	private long dialog_id;
	private long id;
	private String link;
	private String text;
	private String createdAt;
	private String updatedAt;

	public UserMessage(long account_id, String text) {
		this.account_id = account_id;
		this.text = text;
	}

	public long getAccount_id() {
		return account_id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public long getDialog_id() {
		return dialog_id;
	}

	public long getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public String getText() {
		return text;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * The argument order differs between constructors: link comes first here but third in the
	 * four-argument one.
	 */
	public UserMessage(String link, long account_id, String text) {
		this.account_id = account_id;
		this.text = text;
		this.link = link;
	}

	public UserMessage(long account_id, String text, String link, String createdAt) {
		this.account_id = account_id;
		this.text = text;
		this.link = link;
		this.createdAt = createdAt;
	}
}
