/*
 * A metadata record built either from an existing field map or from an ID that is encoded into the
 * record ID, typed application/warc-fields.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;

import java.net.URISyntaxException;
import java.util.HashMap;

public class WarcMetadataRecord extends BaseWarcRecord {

	
	private static final long serialVersionUID = -1135388552006012178L;

	public WarcMetadataRecord(HashMap<String, String> fields) throws URISyntaxException {
		super(WarcConstants.RecordType.metadata, fields);
	}

	public WarcMetadataRecord(String uri) throws URISyntaxException {
		super(WarcConstants.RecordType.metadata, "application/warc-fields", uri);
	}
}
