/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.briretia.common;

public class SubprocessErrorException extends Exception {
	private static final long serialVersionUID = 1L;
  
	public SubprocessErrorException(String s) {
	  super(s);
	}
  
	public SubprocessErrorException(Exception e) {
	  super(e);
	}
}
