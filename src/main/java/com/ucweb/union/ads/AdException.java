package com.ucweb.union.ads;

/**
 * AdException
 *
 */
public class AdException extends Exception {
	/**
	 * The ad views catch it per model, so only that one advertiser is skipped.
	 */
	public AdException(String message) {
		super(message);
	}

	public AdException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public AdException(Throwable throwable) {
		super(throwable);
	}
}
