/*
 * Gives read access to a record's content bytes, its length and its scheme, and is serializable.
 */
package com.briretia.common.io.warc.content;

import java.io.Serializable;

public interface WarcContentHandler extends Serializable {

	public String getScheme();
	
	public byte[] getContent();
	
	public int getContentLength();
	
}
