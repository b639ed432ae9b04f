package com.elravo.fzmobile.http;

/**
 * There are types for result codes.
 */
public enum ResultCode {
	/**
	 * Only status 200 maps to OK.
	 */
	OK,
	HTTP_ERROR,
	NETWORK_ERROR,
	UNEXPECTED_ERROR
}
