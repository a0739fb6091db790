/*
 * Reports a comment by its id, with a type and a description, held in public fields.
 */
package com.solvonex.animesik.api.request;

public class ReportComment {

	public ReportComment(String type, String description, int comment_id) {
		this.type = type;
		this.description = description;
		this.comment_id = comment_id;
	}

	public String description;
	public int comment_id;
	public String type;
}
