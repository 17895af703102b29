/*
 * Exception thrown by Validation that records a numeric failure cause, an optional custom cause,
 * the field name and an optional message; Validation reads these package-private fields directly
 * to build its error key and message.
 */
package com.qualerel.android.validation;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;
	int failureCause = -1;
	String customCause = null;
	String field = null;
	String message = null;
	public ValidationException() {
		super();
	}
	public ValidationException(int failureCause, String field) {
		init(failureCause, null, field, null);
	}
	public ValidationException(int failureCause, String field, String message) {
		init(failureCause, null, field, message);
	}
	/**
	 * The custom-cause constructors set the cause code to -1, which Validation treats as
	 * unregistered, so the custom cause text is used instead.
	 */
	public ValidationException(String customCause) {
		init(-1, customCause, null, null);
	}
	public ValidationException(String customCause, String message) {
		init(-1, customCause, null,  message);
	}
	public ValidationException(String customCause, String field, String message) {
		init(-1, customCause, field, message);
	}
	void init(int failureCause, String customCause, String field, String message) {
		this.failureCause = failureCause;
		this.field = field;
		this.customCause = customCause;
		this.message = message;
	}
	public int getFailureCause() {
		return this.failureCause;
	}
	public String getField() {
		return this.field;
	}
	public String getCustomCause() {
		return this.customCause;
	}
}
