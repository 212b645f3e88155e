/*
 * Enum constants for HTTP header names, plus a shared US-locale date format for header date values
 * such as Last-Modified.
 */
package com.briretia.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Enum for common Http headers and their string values.
 * 
 */
public enum HttpHeaders {

	LastModified("Last-Modified"),
	ContentType("Content-Type"),
	ContentLength("Content-Length"),
	XBriretiaLockString("X-Briretia-LockString");

	public static final SimpleDateFormat RCF2822_DATEFORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

	String key;
	HttpHeaders(String key){
		this.key=key;
	}

	/**
	 * Returns the header's name as written, so ContentType gives "Content-Type".
	 */
	public String toString(){
		return key;
	}
}
