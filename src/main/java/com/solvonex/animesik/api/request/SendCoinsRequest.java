/*
 * Asks for a float amount of coins to go to a nickname, with an attached message.
 */
package com.solvonex.animesik.api.request;

public class SendCoinsRequest {

	public String nickname;
	public float amount;
	public String message;

	public SendCoinsRequest(String nickname, float amount, String message) {

		this.nickname = nickname;
		this.amount = amount;
		this.message = message;
	}
}
