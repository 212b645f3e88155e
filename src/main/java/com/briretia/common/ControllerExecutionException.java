package com.briretia.common;

/**
 * Generic exception thrown by {@link Controller#execute()}
 */
public class ControllerExecutionException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across compilations.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Wrap the given exception
	 * 
	 * @param e
	 */
	public ControllerExecutionException(Exception e) {
		super(e);
	}

	public ControllerExecutionException(String s) {
		super(s);
	}
	
	public ControllerExecutionException(String s, Exception e) {
		super(s, e);
	}
}
