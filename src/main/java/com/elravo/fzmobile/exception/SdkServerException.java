package com.elravo.fzmobile.exception;

/**
 * Thrown for server-side failures; the message is kept and returned by SdkException.
 */
public class SdkServerException extends SdkException {
	private static final long serialVersionUID = 3151633685674194521L;

	public SdkServerException(String message) {
		
		super(message);
	}

}
