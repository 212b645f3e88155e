/*
 * Splits an HTTP message held in content into header fields and body. The first accessor call runs
 * one parse. It records a status line under a fixed key and other lines under upper-cased names.
 * It also computes where the header ends and where the body starts. Later getters reuse those
 * offsets and the map.
 */
package com.briretia.common.io.warc.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpWarcContentHandler extends GenericWarcContentHandler {

	final static long serialVersionUID = -3882845711020788606L;
	private boolean parsed = false;
	private int headerLength = 0;
	private int contentOffset = 0;
	private int contentLength = 0;
	private Map<String, String> fields = new HashMap<String, String>();
	
	public HttpWarcContentHandler (byte[] content, String scheme) {
		super(content, scheme);
	}
	

	public String toString() {
		if (!parsed) {
			parseHttpContent();
		}
		return "HttpWarcContentHandler: scheme="+scheme
		                                   +": numHeaderFields="+fields.size()
		                                   +": Content-Length="+this.contentLength;
	}
	
	
	private void parseHttpContent() {
		if (content.length <= 0) System.err.println("no content to parse");
		ByteArrayInputStream bas = new ByteArrayInputStream(content);
		DataInputStream dis = new DataInputStream(bas);
		Pattern pattern = Pattern.compile(WarcContentConstants.HTTP_FIELD_PATTERN);
		String line = null;
		int lineCount = 0;
		
		try {
			line = dis.readLine();
			while ( line != null && !line.isEmpty()) {
				lineCount++;
				// Any line starting with "HTTP" is taken as the status line and kept whole under
				// SERVER-RESPONSE-LINE.
				if (line.startsWith(WarcContentConstants.HTTP_RESPONSE)) {
					fields.put(WarcContentConstants.HTTP_SERVER_RESPONSE_LINE, line);
				} else {
					Matcher matcher = pattern.matcher(line);
					if (matcher.find()) {
						String key = line.substring(0, matcher.start());
						String value = line.substring(matcher.end());
						// Keys are upper-cased so that lookups in getHttpHeaderField ignore case.
						fields.put(key.trim().toUpperCase(), value.trim());
					} else {
						System.err.println("cannot parse http header field line: " + line);
					}
				}
				line = dis.readLine();
			}

			if (lineCount <= 0) {
				System.err.println("Warning, no content lines parsed by HttpWarcContentHandler");
			}
			
			// After the blank line is read, available() is the body size. For "HTTP/1.1 200
			// OK\r\nA: b\r\n\r\nhi" (27 bytes), available is 2, contentOffset is 25, and
			// headerLength is 23. That header keeps the last field's CRLF but drops the blank
			// line's two bytes.
			this.headerLength = this.content.length - dis.available() - 2;
			// The clamps keep each offset and length within 0 and content.length. This covers
			// input with no blank line, where available is 0.
			if (this.headerLength < 0) this.headerLength = 0;
			if (this.headerLength > this.content.length) this.headerLength = this.content.length;
			this.contentOffset = this.content.length - dis.available();
			if (this.contentOffset < 0) this.contentOffset = 0;
			if (this.contentOffset > this.content.length) this.contentOffset = this.content.length;
			this.contentLength = dis.available();
			if (this.contentLength < 0) this.contentLength = 0;
			if (this.contentLength > this.content.length) this.contentLength = this.content.length;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		parsed = true;
	}
	
	
	public String getHttpHeader() {
		if (!parsed) {
			parseHttpContent();
		}
		String header;
		if (this.headerLength > 0 && this.content.length > 0) {
			// Decodes the header bytes with the platform default charset.
			header = new String(this.content, 0, this.headerLength);
		} else {
			header = "";
		}
		
		return header;
	}
	
	
	public byte[] getHttpContent() {
		if (!parsed) {
			parseHttpContent();
		}
		byte[] data;
		if (this.content.length > 0 && this.contentLength <= this.content.length) {
			// Copies from just after the blank line to the end of content. Empty content gives an
			// empty array.
			data = Arrays.copyOfRange(this.content, this.contentOffset, this.content.length);
		} else {
			data = new byte[0];
		}
		
		return data;
	}
	
	
	/**
	 *  Return the length of the content as defined by the length in bytes from the start of the 
	 *  content to the end of the original content.
	 *  @return content length
	 */ 
	public int getHttpContentLength() {
		if (!parsed) {
			parseHttpContent();
		}
		
		// Derived from contentOffset rather than the stored contentLength, although both match
		// once clamped.
		return this.content.length - this.contentOffset;
	}
	
	
	public String getHttpHeaderField(String key) {
		if (!parsed) {
			parseHttpContent();
		}
		
		// The given name is trimmed and upper-cased to match how keys were stored.
		return fields.get(key.trim().toUpperCase());
	}
	
	public int numberHttpHeaderFields() {
		if (!parsed) {
			parseHttpContent();
		}
		return fields.size();
	}

	public Iterator<Map.Entry<String,String>> getHttpHeaderIterator() {
		if (!parsed) {
			parseHttpContent();
		}
		return fields.entrySet().iterator();
	}
	
}
