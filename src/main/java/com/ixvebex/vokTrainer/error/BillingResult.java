/*
 * An immutable pair of a response code and a message. Codes 0 and above are the billing service's
 * own; the negative codes come from BillingHelper itself. isSuccess holds only for code 0.
 */
package com.ixvebex.vokTrainer.error;

/**
 * Outcome of a billing operation: the service's response code and a message.
 */
public class BillingResult {

	// Response codes of the billing service (API 3)
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ERROR = 6;

	// Codes of this helper
	public static final int ERROR_REMOTE = -1;
	public static final int ERROR_BAD_RESPONSE = -2;
	public static final int ERROR_VERIFICATION = -3;
	public static final int ERROR_SEND_INTENT = -4;

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Example: code 1 with "Purchase not completed." prints "BillingResult: Purchase not
		// completed. (response: 1)".
		return "BillingResult: " + message + " (response: " + response + ")";
	}

}
