package com.ucweb.union.ads;

/**
 * AdError
 *
 */
public class AdError {
	/**
	 * Code 1000 is the one the ad views treat as final: on it they skip any remaining fallback
	 * loaders.
	 */
	public static final AdError networkError = new AdError(1000, "Network Error");
	public static final AdError noFill = new AdError(1001, "No Fill");
	public static final AdError internalError = new AdError(1002, "Internal Error");
	public static final AdError serverError = new AdError(1003, "Server Error");
	public static final AdError remoteClosed = new AdError(1004, "Remote closed");

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode) {
		// The message defaults to an empty string, never null.
		this(errorCode, "");
	}

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
