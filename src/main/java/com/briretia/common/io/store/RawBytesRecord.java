/*
 * Holds a byte array and its primary key as a Record, handing back the very array it was given.
 */
package com.briretia.common.io.store;

import java.io.IOException;

public class RawBytesRecord implements Record {
	
	String primaryKey;
	byte[] content;
	
	public RawBytesRecord(byte[] content, String primaryKey) throws IOException {
		this.content = content;
		this.primaryKey = primaryKey;
	}
	
	@Override
	public byte[] getContent() {
		return content;
	}

	@Override
	public String getPrimaryKey() {
		return primaryKey;
	}

}
