/*
 * A resource record built from a field map or from a URI that is encoded into both the record ID
 * and the target URI.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;

import java.net.URISyntaxException;
import java.util.HashMap;

public class WarcResourceRecord extends BaseWarcRecord {

	
	private static final long serialVersionUID = -7337885896389309782L;

	public WarcResourceRecord(HashMap<String, String> fields) throws URISyntaxException {
		super(WarcConstants.RecordType.resource, fields);
	}
	
	public WarcResourceRecord(String uri) throws URISyntaxException {
		// The empty content type is non-null, so a Content-Type field is still written.
		super (WarcConstants.RecordType.resource,"", uri);
		setField("WARC-Target-URI",  encodeUri(uri));
	}

	public WarcResourceRecord(String uri, String mimeType) throws URISyntaxException {
		super (WarcConstants.RecordType.resource, mimeType, uri);
		setField("WARC-Target-URI",  encodeUri(uri));
		// Content-Type keeps the caller's MIME type.
		setField("WARC-Identified-Payload-Type", "application/http");
	}
}
