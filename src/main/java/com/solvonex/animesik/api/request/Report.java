/*
 * Reports a post by its id, with a type and a description, held in public fields.
 */
package com.solvonex.animesik.api.request;

public class Report {

	public Report(String type, String description, int post_id) {
		this.type = type;
		this.description = description;
		this.post_id = post_id;
	}

	public String description;
	public int post_id;
	public String type;
}
