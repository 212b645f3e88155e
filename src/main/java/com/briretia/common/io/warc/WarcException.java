package com.briretia.common.io.warc;

import java.io.IOException;

/**
 * WARC file exception.
 * 
 */
public class WarcException extends IOException {

	/**
	 * Extends IOException, so handlers that already catch IOException also catch WARC errors.
	 */
	public WarcException() {
		super();
	}

	/**
	 * @param msg the exception's message string
	 */
	public WarcException(String msg) {
		super(msg);
	}
}
