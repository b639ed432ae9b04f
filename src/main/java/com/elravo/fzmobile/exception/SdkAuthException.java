package com.elravo.fzmobile.exception;

/**
 * Thrown for authentication failures; the message is kept and returned by SdkException.
 */
public class SdkAuthException extends SdkException {

	private static final long serialVersionUID = -1558966882076678167L;

	public SdkAuthException(String message) {
		
		super(message);
	}

}
