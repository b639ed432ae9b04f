package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is intended to be used with HttpManager in order to send custom
 * headers with HTTP request.
 * <br>
 * 
 * @see com.elravo.fzmobile.http.Header
 */
public class RequestHeaders {
	
	// HTTP headers
	private List headers;
	
	/**
	 * Set new list of headers. Previous headers will be lost. 
	 * @param headers - list of headers to send; not null;
	 */
	public void setHeaders(List headers) {
		// The list is kept by reference, so later changes by the caller affect requests.
		if (headers == null) throw new NullPointerException("headers must not be null");
		this.headers = headers;
	}
	
	/**
	 * Add new header to our header list. There is no way to delete header.
	 * @param header - new header to add
	 */
	public void addHeader(Header header) {
		if (header == null) throw new NullPointerException("header must not be null");
		// Created lazily, so getHeaders returns null until a header is added or set.
		if (headers == null) headers = new ArrayList();
		headers.add(header);
	}
	
	// package visibility, uses to get headers for HTTP request
	List getHeaders() {
		return headers;
	}
}
