/*
 * Holds a record's raw content and its scheme string, with no parsing. Subclasses read both
 * protected fields directly.
 */
package com.briretia.common.io.warc.content;

public class GenericWarcContentHandler implements WarcContentHandler {

	final static long serialVersionUID = 532455438774361064L;
	protected byte[] content = new byte[0];
	protected String scheme = "";
	
	public GenericWarcContentHandler(byte[] content, String scheme) {
		
		this.content = content;
		this.scheme = scheme;
	}

	@Override
	public String toString() {
		return "GenericWarcContentHandler: scheme="+scheme
		                                   +": Content-Length="+content.length;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this handler.
	 */
	public byte[] getContent() {
		return this.content;
	}
	
	
	public int getContentLength() {
		return this.content.length;
	}

	
	public String getScheme() {
		return this.scheme;
	}

	
}
