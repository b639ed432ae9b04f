/*
 * Query parameter pair: the constructor rejects a null name and stores a null value as the string
 * "null", so it is sent as name=null.
 */
package com.elravo.fzmobile.http;

/**
 * Name value pair.
 */
public class NameValuePair {
	
	private String name;
	private String value;
	
	public NameValuePair(String name, String value) {
		if (name == null) throw new NullPointerException("name must not be null");
		String valueToUse = value == null ? "null" : value;
		
		this.name = name;
		this.value = valueToUse;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}

}
