/*
 * Parses the content as "name: value" lines on first use and caches them in a map. Parsing stops
 * at the first empty line or at end of input. Every accessor and toString call parse first if it
 * has not run yet, so the map is filled once per instance.
 */
package com.briretia.common.io.warc.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldWarcContentHandler extends GenericWarcContentHandler {

	private boolean parsed = false;
	private Map<String, String> fields = new HashMap<String, String>();
	
	public FieldWarcContentHandler (byte[] content, String scheme) {
		super(content, scheme);
	}

	public String toString() {
		if (!parsed) {
			parseContent();
		}
		return "FieldWarcContentHandler: scheme="+scheme+": numFields="+fields.size();
	}
	
	
	private void parseContent() {
		ByteArrayInputStream bas = new ByteArrayInputStream(content);
		DataInputStream dis = new DataInputStream(bas);
		Pattern pattern = Pattern.compile(WarcContentConstants.HTTP_FIELD_PATTERN);
		String line = null;
		
		try {
			line = dis.readLine();
			// Only the block before the first blank line is parsed, so any body after it is
			// ignored.
			while ( line != null && !line.isEmpty()) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					// The split is at the first colon only. "Host: a.b:80" gives key "Host" and
					// value "a.b:80". A later duplicate key overwrites the earlier value, and key
					// case is kept.
					String key = line.substring(0, matcher.start());
					String value = line.substring(matcher.end());
					fields.put(key.trim(), value.trim());
				} else {
					System.err.println("cannot parse http header field line: " + line);
				}
				line = dis.readLine();
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Set even after an IOException, so a failed parse is not retried.
		parsed = true;
	}
	
	public String getField(String key) {
		if (!parsed) {
			parseContent();
		}
		return fields.get(key);
	}
	
	public int numberFields() {
		if (!parsed) {
			parseContent();
		}
		return fields.size();
	}

	public Iterator<Map.Entry<String,String>> getFieldIterator() {
		if (!parsed) {
			parseContent();
		}
		return fields.entrySet().iterator();
	}
	
}
