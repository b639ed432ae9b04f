/*
 * Holder filled by HttpManager: outcome, body text, status code, raw response.
 */
package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * Http result.
 */
public class HttpResult {
	
	public ResultCode resultCode;
	
	public String body;
	
	public int statusCode;
	
	public HttpResponse response;

}
