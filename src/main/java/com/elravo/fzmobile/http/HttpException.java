package com.elravo.fzmobile.http;

/**
 * Signals exception during http request.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = -6726816212183533405L;

}
