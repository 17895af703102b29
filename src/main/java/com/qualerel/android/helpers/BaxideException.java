package com.qualerel.android.helpers;

/**
 * Defines a custom exception class for Baxide related errors
 *
 */
public class BaxideException extends Exception {

	/**
	 * These mirror Exception's constructors, so a message, a cause or both can be wrapped.
	 */
	public BaxideException() {
		super();
	}

	public BaxideException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaxideException(String message) {
		super(message);
	}

	public BaxideException(Throwable cause) {
		super(cause);
	}
	
}
