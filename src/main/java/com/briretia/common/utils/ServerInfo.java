package com.briretia.common.utils;

import java.io.Serializable;
import java.util.Vector;
import java.util.regex.Pattern;

/** ServerInfo objects are used by the Spider to keep track of relevant
 * information for each remote server accessed.
 *
 */
public class ServerInfo implements Serializable {
	
	/**
	 * Saved instances deserialize only while this value matches; keep it in step with field
	 * changes that alter the serialized form.
	 */
	private static final long serialVersionUID = -6253549124640195100L;

	// Note: all fields should be PUBLIC fields for efficient reading 
	
	public CompactString server_url=null;	// Remote Server URL
	public int stored_urls=0;			// Number of URLs stored for this server
	public int frontier_urls=0;			// Number of URLs still to be indexed for this server
	public int bundle_number=0;			// Represents a set of documents that will be removed Lucene together...
	public int bundle_offset=0;			// The next doc. slot to use within the bundle...
	public boolean bundle_active=false;		// Whether documents from this server can currently be added to the bundle...
	public boolean case_insensitive=false;		// Whether server is case-insensitive...
	public boolean checked_sitemap_xml=false;	// Whether sitemap.xml was fetched for this server...
	public Vector<Pattern> restricted_areas=null; // Compiled regex patterns for restricted parts of this server (e.g. robots.txt, sitemap_co.uk.xml)
	
	public ServerInfo(String server_url) {
		this.server_url = new CompactString(server_url);
	}

	/**
	 * Counts stored URLs only; frontier_urls is not included.
	 */
	public int size() {
		return stored_urls;
	}

	@Override
	public String toString() {
		// checked_sitemap_xml and restricted_areas are not part of this text.
		return this.server_url.toString()+" "+stored_urls+" "+frontier_urls+" "+bundle_number+" "+bundle_offset+" "+bundle_active+" "+case_insensitive;
	}
	
}
