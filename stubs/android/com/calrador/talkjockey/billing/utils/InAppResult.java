// Stand-in for the app's in-app billing helper: the result of a billing operation (response 0 = OK).
package com.calrador.talkjockey.billing.utils;

public class InAppResult {

	private final int response;
	private final String message;

	public InAppResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == InAppHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "InAppResult: " + message + " (response " + response + ")";
	}
}
