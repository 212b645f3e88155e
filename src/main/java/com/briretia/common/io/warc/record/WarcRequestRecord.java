/*
 * A request record typed application/http; the URI form encodes the URI and stores it as both
 * record ID and target URI, and the map form copies the given fields.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;

import java.net.URISyntaxException;
import java.util.HashMap;

public class WarcRequestRecord extends BaseWarcRecord {
	
	private static final long serialVersionUID = 3851988377106009612L;

	public WarcRequestRecord(HashMap<String, String> fields) throws URISyntaxException {
		super (WarcConstants.RecordType.request, fields);

	}
	
	public WarcRequestRecord (String uri) throws URISyntaxException {
		super (WarcConstants.RecordType.request, "application/http",uri);
		setField("WARC-Target-URI",  encodeUri(uri));
	}

}
