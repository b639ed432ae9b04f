package com.elravo.fzmobile.exception;

/**
 * Thrown for network failures; the message is kept and returned by SdkException.
 */
public class SdkNetworkException extends SdkException {
    private static final long serialVersionUID = 3242346546985L;

    public SdkNetworkException(String message) {

	super(message);
    }

}
