/*
 * Stand-in for the in-app billing helper's IabResult in this project (the billing helper package
 * was not in the first commit). It is the outcome of a call to the billing stand-in IabHelper: a
 * response code (0 is success) and a message. It reads no answer from any billing service.
 */
package com.qualerel.android.inappbilling.util;

public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
