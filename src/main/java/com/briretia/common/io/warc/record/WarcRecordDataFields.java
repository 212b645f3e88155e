/*
 * Keeps a record's fields in a HashMap, plus content bytes, a digest and a legacy header string,
 * behind plain getters and setters. Only the field map and the digest count for equals and
 * hashCode; content and header are ignored.
 */
package com.briretia.common.io.warc.record;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public class WarcRecordDataFields implements WarcRecordData, Serializable{

	private static final long serialVersionUID = -6514525030375462488L;
	private HashMap<String, String> fields = null;
	private byte[] content = null;
	private MessageDigest md = null;
	private String header = "";
	
	public WarcRecordDataFields () {
		this.fields = new HashMap<String, String>();
	}
	
	public Object clone() throws CloneNotSupportedException {
		WarcRecordDataFields created =  (WarcRecordDataFields) super.clone();
		// The map copy is separate, so later puts on either map leave the other alone, though the
		// String keys and values are shared; the digest and header are shared by reference.
		created.fields = (HashMap<String, String>) this.fields.clone(); //Needs to be a deep clone
		if (this.content != null) {
			created.content = Arrays.copyOf(this.content, this.content.length); //Deep copy
		}
		return created;
	}
	
	public int hashCode () {

		int hash = 7;
	    hash = 73 * hash + this.fields.hashCode() + Objects.hashCode(this.md);
		return hash;
	}
	
	public boolean equals (final Object obj) {
		boolean result = false;
		 if (obj instanceof WarcRecordDataFields) {
			WarcRecordDataFields that = (WarcRecordDataFields) obj;
			 
			result = this.fields.equals(that.fields)
			  	  && Objects.equals(this.md, that.md);
		 }
		 return result;
	}
	@Override
	public String getField(String key) {
		return this.fields.get(key);
	}
	@Override
	public HashMap<String, String> getFields() {
		// Returns the live map, so BaseWarcRecord.keys and any caller edits act on this record's
		// fields.
		return fields;
	}
	@Override
	public void setFields(HashMap<String, String> fields) {
		// Stores a copy, so later changes to the caller's map do not reach the record; a null map
		// throws NullPointerException.
		this.fields = (HashMap<String, String>) fields.clone();
	}
	
	@Override
	public void setField(String key, String value) {
		this.fields.put(key,  value);
	}
	@Override
	public int numFields() {
		return fields.size();
	}
	@Override
	public byte[] getContent() {
		return content;
	}
	@Override
	public void setContent(byte[] content) {
		// Stores the array itself, so later writes into it change the record's content.
		this.content = content;
	}
	@Override
	public MessageDigest getMd() {
		return md;
	}
	@Override
	public void setMd(MessageDigest md) {
		this.md = md;
	}
	@Override
	@Deprecated	
	public void setHeader(final String header) {
		this.header = header;	
	}
	@Override
	@Deprecated
	public String getHeader() {
		return this.header;
	}


}
