/*
 * A warcinfo record typed application/warc-fields, with an optional filename, plus access to its
 * Compression-Mode field.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;

import java.net.URISyntaxException;
import java.util.HashMap;

public class WarcInfoRecord extends BaseWarcRecord {
	
	private static final long serialVersionUID = -404060496994235403L;

	public WarcInfoRecord() throws URISyntaxException {
		super(WarcConstants.RecordType.warcinfo, "application/warc-fields");
	}
	
	public WarcInfoRecord(HashMap<String, String> fields) throws URISyntaxException {
		super(WarcConstants.RecordType.warcinfo, fields);
	}
	
	public WarcInfoRecord(String uri, String filename) throws URISyntaxException {
		super(WarcConstants.RecordType.warcinfo, "application/warc-fields", uri);
		// setField trims the filename, so a null filename throws NullPointerException from the
		// trim.
		setField("WARC-Filename", filename);
	}
	
	public void setCompression (WarcConstants.CompressionType type) {
		this.setField ("Compression-Mode", type.name());
	}
	
	public WarcConstants.CompressionType getCompression () {
		String typeString = getField ("Compression-Mode");
		WarcConstants.CompressionType compressType = WarcConstants.CompressionType.none;
		if (typeString != null) {
			// Unlike getRecordCompression, this does not lower-case the stored text, so it must
			// match a constant name exactly, as setCompression writes it; anything else throws
			// IllegalArgumentException.
			compressType = WarcConstants.CompressionType.valueOf (typeString);
		}
		return compressType;
	}

}
