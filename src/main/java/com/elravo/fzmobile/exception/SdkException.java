package com.elravo.fzmobile.exception;

/**
 * Base checked exception for the SDK; it keeps the message in its own field and returns it from
 * getMessage.
 */
public class SdkException extends Exception {
    private static final long serialVersionUID = 2445261599500284750L;

    private String message;

    public SdkException(String message) {

        super();
        this.message = message;
    }

    @Override
    public String getMessage() {

        return message;
    }

}
