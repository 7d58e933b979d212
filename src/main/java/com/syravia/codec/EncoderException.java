package com.syravia.codec;

/**
 * Thrown when an encoder fails to encode its input.
 */
public class EncoderException extends Exception {

	public EncoderException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
