package com.elravo.fzmobile.http;

/**
 * An HTTP header to send with a request, see {@link RequestHeaders}.
 */
public class Header {

	private final String name;
	private final String value;

	public Header(String name, String value) {
		if (name == null) throw new NullPointerException("name must not be null");
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
