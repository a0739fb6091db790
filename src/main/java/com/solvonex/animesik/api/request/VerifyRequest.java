package com.solvonex.animesik.api.request;

import com.android.billingclient.api.Purchase;

/**
 * Asks the server to verify a payment and credit it: the product bought (action), the store's
 * purchase data (payment_info) and, for a Play purchase, its signature.
 */
public class VerifyRequest {

	public String action;
	public String payment_info;
	public String signature;

	public VerifyRequest(Purchase purchase) {
		this(purchase.getSku(), purchase.getOriginalJson());
		this.signature = purchase.getSignature();
	}

	public VerifyRequest(String action, String paymentInfo) {
		this.action = action;
		this.payment_info = paymentInfo;
	}
}
