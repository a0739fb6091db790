/*
 * Carries a language and country pair, set once by the constructor; it has no accessors.
 */
package com.solvonex.animesik.api.request;

public class LocaleRequest {

	private String language;
	private String country;

	public LocaleRequest(String language, String country) {
		this.language = language;
		this.country = country;
	}

}
