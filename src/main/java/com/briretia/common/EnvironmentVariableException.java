package com.briretia.common;

/** 
 * Signifies an error accessing an environment variable. 
 */
public class EnvironmentVariableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message states which setting is missing or invalid.
	 */
	public EnvironmentVariableException(String s) {
		super(s);
	}
}
