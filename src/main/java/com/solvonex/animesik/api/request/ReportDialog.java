/*
 * Reports a dialog by its id, with a type and a description, held in public fields.
 */
package com.solvonex.animesik.api.request;

public class ReportDialog {

	public ReportDialog(String type, String description, int dialog_id) {
		this.type = type;
		this.description = description;
		this.dialog_id = dialog_id;
	}

	public String description;
	public int dialog_id;
	public String type;
}
