/*
 * Static validators that either return true or throw a ValidationException carrying a numeric
 * failure cause, plus lookups that turn such an exception into an error key and a user-facing
 * message. Two shared static maps, filled lazily by initValidations, map each cause code to its
 * key and its message template, and setValidationCause lets callers add or override entries.
 * Message templates use {0} as the placeholder for the field name.
 */
package com.qualerel.android.validation;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validation {
	private static final int UNDEFINED = 0;
	private static final int TRUE_IS_REQUIRED = 1;
	private static final int REQUIRED_FIELD = 2;
	private static final int INVALID_EMAIL = 3;
	private static final int INVALID_LENGTH = 4;
	private static final HashMap<Integer, String> errors = new HashMap<Integer, String>();
	private static final HashMap<Integer, String> messages = new HashMap<Integer, String>();
	private static boolean validationsInited = false;
	/**
	 * The flag makes this fill the maps only once; setValidationCause runs it first so the
	 * defaults cannot later overwrite a caller's custom entry for the same code.
	 */
	private static void initValidations() {
		if (!Validation.validationsInited) {
			errors.put(UNDEFINED, "UNDEFINED");
			errors.put(TRUE_IS_REQUIRED, "TRUE_IS_REQUIRED");
			errors.put(REQUIRED_FIELD, "REQUIRED_FIELD");
			errors.put(INVALID_EMAIL, "INVALID_EMAIL");
			messages.put(UNDEFINED, "An error occured, please try again.");
			messages.put(TRUE_IS_REQUIRED, "The field {0} is required.");
			messages.put(REQUIRED_FIELD, "The field {0} is required.");
			messages.put(INVALID_EMAIL, "The field {0} should be an email address.");
			validationsInited = true;
			return;
		}
	}

	public static void setValidationCause(int failureCause, String key, String message) {
		if (!validationsInited)
			initValidations();
		errors.put(failureCause, key);
		messages.put(failureCause, message);
	}
	
	private static boolean validateRequired(String value) {
		return value != null && value.length() > 0;
	}
	// Case-insensitive match against a simple email address pattern
	private static boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile("^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE );
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	/**
	 * Passes only when the length is at least minLength.
	 */
	private static boolean validateLength(String value, int minLength) {
		// A null value always fails; with minLength 0 any non-null string, even an empty one,
		// passes.
		return value != null && value.length() >= minLength; 
	}

	/**
	 * The public validators never return false: a failed check always throws, so the boolean
	 * result is only useful for chaining.
	 */
	public static boolean validateTrue(boolean value, String field) throws ValidationException {
		if (!value)
			throw new ValidationException(TRUE_IS_REQUIRED, field);
		return true;
	}
	public static boolean validateTrue(boolean value, String field, String message) throws ValidationException {
		if (!value)
			throw new ValidationException(TRUE_IS_REQUIRED, field, message);
		return true;
	}
	public static boolean validateRequired(String value, String field) throws ValidationException {
		if (!validateRequired(value))
			throw new ValidationException(REQUIRED_FIELD, field);
		return true;
	}
	public static boolean validateRequired(String value, String field, String message) throws ValidationException {
		if (!validateRequired(value))
			throw new ValidationException(REQUIRED_FIELD, field, message);
		return true;
	}
	public static boolean validateEmail(String value, String field) throws ValidationException {
		if (!validateEmail(value))
			throw new ValidationException(INVALID_EMAIL, field);
		return true;
	}
	public static boolean validateEmail(String value, String field, String message) throws ValidationException {
		if (!validateEmail(value))
			throw new ValidationException(INVALID_EMAIL, field, message);
		return true;
	}
	public static boolean validateLength(String value, int minLength, String field, String message) throws ValidationException {
		if (!validateLength(value, minLength))
			throw new ValidationException(INVALID_LENGTH, field, message);
		return true;
	}
	
	public static String getValidationError(ValidationException e) {
		initValidations();
		// Codes with no key, such as the -1 set by the custom-cause constructors, fall back to the
		// exception's custom cause, so new ValidationException("Timeout") yields "Timeout".
		if ((!errors.containsKey(e.failureCause)) ||
				(e.failureCause == UNDEFINED && e.customCause != null))
			return e.customCause;
		return errors.get(e.failureCause);
	}
	public static String getValidationMessage(ValidationException e) {
		initValidations();
		// Precedence is the exception's own message, then the template for its code, then its
		// custom cause, then the UNDEFINED message; for example validateRequired("", "Name") leads
		// here to "The field Name is required."
		if (e.message == null && messages.containsKey(e.failureCause))
			return messages.get(e.failureCause).replace("{0}", e.field);
		return e.message != null ? e.message : e.customCause != null ? e.customCause : messages.get(UNDEFINED);
	}
}
