/*
 * A response record whose Content-Type marks an HTTP response message; the URI form encodes the
 * URI and stores it as both record ID and target URI, and the map form copies the given fields.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;

import java.net.URISyntaxException;
import java.util.HashMap;

public class WarcResponseRecord  extends BaseWarcRecord {

	
	private static final long serialVersionUID = -5854095173308903414L;

	public WarcResponseRecord(HashMap<String, String> fields) throws URISyntaxException {
		super(WarcConstants.RecordType.response, fields);

	}
	
	public WarcResponseRecord(String uri) throws URISyntaxException {
		super(WarcConstants.RecordType.response, "application/http;msgtype=response",uri);
		setField("WARC-Target-URI",  encodeUri(uri));
	}
}
