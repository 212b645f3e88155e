/*
 * Builds one record's bytes in memory. Header text goes in through a PrintStream over a byte
 * buffer, with each line ending in CRLF. Calling addContent, addSource or readSource writes the
 * blank CRLF separator and turns off text mode. After that, every add method except addSource
 * throws IllegalStateException. getContent then returns everything written so far.
 */
package com.briretia.common.io.warc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

public class WarcRecordBlock {

	private static final String NOT_TEXT_MODE = "WarcRecordBlock no longer in text mode";
	
	private ByteArrayOutputStream bs = null;
	private PrintStream rs = null;
	/**
	 * Becomes false once the body separator is written and never goes back to true.
	 */
	private boolean textMode = true;
	
	public WarcRecordBlock() {
		bs = new ByteArrayOutputStream(WarcConstants.WARC_RECORD_BUF_SIZE);
		rs = new PrintStream(bs);
	}
	
	public void addString(String str) throws IllegalStateException {
		if (!textMode) {
			throw new IllegalStateException(NOT_TEXT_MODE);
		}
		rs.print(str);
	}
	
	public void addLine(String str) throws IllegalStateException {
		if (!textMode) {
			throw new IllegalStateException(NOT_TEXT_MODE);
		}
		rs.printf("%1$s%2$s", str, "\r\n");
	}

	public void addValues(Map<String, String> vals) throws IllegalStateException {
		if (!textMode) {
			throw new IllegalStateException(NOT_TEXT_MODE);
		}
		// Prints one "key: value" CRLF line per entry, in the map's iteration order.
		for (Map.Entry<String, String> entry : vals.entrySet().toArray(new Map.Entry[0])) {
			rs.printf("%1$s: %2$s%3$s", entry.getKey(), entry.getValue(), "\r\n");
		}
	}
	
	public void addListValues(Map<String, List<String>> vals) throws IllegalStateException {
		if (!textMode) {
			throw new IllegalStateException(NOT_TEXT_MODE);
		}
		for (Map.Entry<String, List<String>> entry : vals.entrySet().toArray(new Map.Entry[0])) {
			for (String value : entry.getValue().toArray(new String[0])) {
				// A null key prints the bare value as a line, such as a status line.
				if (entry.getKey() == null) {
					rs.printf("%1$s%2$s", value, "\r\n");
				} else {
					rs.printf("%1$s: %2$s%3$s", entry.getKey(), value, "\r\n");
				}
			}
		}
	}
	
	public void addKeyValue(String key, String val) throws IllegalStateException {
		if (!textMode) {
			throw new IllegalStateException(NOT_TEXT_MODE);
		}
		rs.printf("%1$s: %2$s%3$s", key, val, "\r\n");
	}
	
	/**
	 * While still in text mode this closes rs, which flushes pending text into bs before the copy
	 * is taken.
	 */
	public byte[] getContent(){
		if (textMode) {
			rs.close();
		}
		return bs.toByteArray();
	}

	public void addContent(byte[] buf) throws IOException {
		// The flush pushes the separator into bs before buf is written straight to bs, which keeps
		// the bytes in order.
		rs.print("\r\n");
		rs.flush();
		textMode = false;
		bs.write(buf);
	}
	
	public void addSource(String str) {
		rs.print("\r\n");
		// No flush is needed here, because str also goes through rs after the separator.
		textMode = false;
		rs.print(str);
	}
	
	public void readSource(InputStream inStrm) throws IOException {
		byte[] buffer = new byte[WarcConstants.WARC_RECORD_BUF_SIZE];
		int len = 0;
		
		rs.print("\r\n");
		rs.flush();
		textMode = false;
		len = inStrm.read(buffer, 0, buffer.length);
		// Copies until read reports end of stream, so the whole remaining input becomes the body.
		while (len > 0) {
			bs.write(buffer, 0, len);
			len = inStrm.read(buffer, 0, buffer.length);
		}
	}

	
	public void readSource(InputStream inStrm, int length) throws IOException {
		byte[] buffer = new byte[WarcConstants.WARC_RECORD_BUF_SIZE];
		int len = 0;
		int remainingToRead = length;
		int readLength = 0;
		
		rs.print("\r\n");
		rs.flush();
		textMode = false;
		readLength = (remainingToRead > buffer.length)?buffer.length:remainingToRead;
		len = inStrm.read(buffer, 0, readLength);
		while (len > 0) {
			bs.write(buffer, 0, len);
			remainingToRead -= len;
			// Each read asks for at most the bytes still owed. For length 10, a full first read
			// leaves remainingToRead at 0, the next read asks for 0 bytes and returns 0, and the
			// loop ends. An earlier end of stream stops it short.
			readLength = (remainingToRead > buffer.length)?buffer.length:remainingToRead;
			len = inStrm.read(buffer, 0, readLength);
		}
	}
}
