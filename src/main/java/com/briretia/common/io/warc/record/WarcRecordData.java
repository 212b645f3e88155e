/*
 * Contract for the storage behind a record: a name-to-value field map, a content block, a
 * MessageDigest and a legacy header string. BaseWarcRecord keeps all record state through it and
 * clones it in its own clone.
 */
package com.briretia.common.io.warc.record;

import java.security.MessageDigest;
import java.util.HashMap;

public interface WarcRecordData extends Cloneable {

	public Object clone() throws CloneNotSupportedException;

	public abstract int hashCode();
	
	public abstract boolean equals (final Object obj);

	public String getField(String name);

	public HashMap<String,String> getFields();

	public void setField(String key, String value);

	public void setFields(HashMap<String, String> fields);

	public int numFields();
	
	public byte[] getContent();

	public void setContent(byte[] content);

	public MessageDigest getMd();

	public void setMd(MessageDigest md);
	
	@Deprecated
	public void setHeader(final String header);

	@Deprecated
	public String getHeader();

}
