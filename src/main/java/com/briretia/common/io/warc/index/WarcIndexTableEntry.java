/*
 * Pairs a record header taken from a cache entry with the accessor for its archive and the offset
 * of its content, so the content bytes are read only when asked for. Almost every method forwards
 * to the wrapped header. getContent is the load path: when the header holds no bytes it reads them
 * through the accessor and stores them in the header, where they stay until releaseContent or
 * setContent replaces them, and getEntry runs that load first. Identity and ordering come from the
 * accessor, the content offset and the header.
 */
package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.content.WarcContentHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Objects;

public class WarcIndexTableEntry implements WarcIndexEntry {

	private static final long serialVersionUID = 2550031313253936265L;
	private long recordPosition = 0;

	private long contentPosition = 0;

	private WarcEntry entry = null;

	private WarcAccessor access;

	/**
	 * The content offset taken here is where readContentDirect later starts reading.
	 */
	WarcIndexTableEntry(WarcAccessor access, WarcIndexTableCacheEntry cEntry) {
		this.access = access;

		entry = cEntry.getEntry();
		contentPosition = cEntry.getPosition();
		recordPosition = 0;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof WarcIndexTableEntry) {
			WarcIndexTableEntry that = (WarcIndexTableEntry) obj;

			// Two entries match when they share an accessor, start their content at the same
			// offset and wrap equal headers; a null or non-entry argument gives false.
			result = (access.equals(that.access))
					&& (this.contentPosition == that.getContentPosition())
					&& this.entry.equals(that.getEntry());
		}
		return result;
	}

	@Override
	public int hashCode() {

		int hash = 5;
		// Mixes the content offset with the record ID and target URI hashes; a missing field adds
		// 0 through Objects.hashCode, and the accessor is not mixed in.
		hash = 53 * hash + Long.hashCode(contentPosition);
		hash = 53 * hash + Objects.hashCode(entry.getField("WARC-Record-ID"))
				+ Objects.hashCode(entry.getField("WARC-Target-URI"));
		return hash;
	}

	@Override
	public int compareTo(Object obj) {

		int result = 1;
		if (obj instanceof WarcIndexEntry) {
			// Orders by toString text, so entries sort by accessor text, then by the content
			// offset as decimal digits, then by header text; as text, offset 10 sorts before 9.
			// Any object that is not an index entry yields 1.
			result = this.toString().compareTo(obj.toString());
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone keeps this entry's accessor and offsets but gets its own header through the
		// header's clone.
		WarcIndexTableEntry created = (WarcIndexTableEntry) super.clone();
		created.entry = (WarcEntry) this.entry.clone();
		return created;
	}

	@Override
	public String toString() {

		return "WarcIndexEntry file:" + access.toString() + "@" + contentPosition
				+ " " + entry.toString();
	}

	public WarcConstants.RecordType getType() {
		return this.entry.getType();
	}

	@Deprecated
	public void setHeader(final String header) {
		this.entry.setHeader(header);
	}

	@Deprecated
	public String getHeader() {
		return this.entry.getHeader();
	}

	public long getPosition() {
		return this.recordPosition;
	}

	public long getContentPosition() {
		return contentPosition;
	}

	public WarcEntry getEntryHeader() {
		return entry;
	}

	public WarcEntry getEntry() {

		// A load failure is only printed to standard error, so the returned header may lack
		// content; callers that need to know should call getContent.
		try {
			getContent();
		} catch (FileNotFoundException fnf) {
			System.err.println("Warning content not found " + this.toString());
		}
		return this.entry;
	}

	public String getId() {
		return entry.getField("WARC-Record-ID");
	}

	public boolean setMessageDigest(final MessageDigest digest) {
		return false;
	}

	public boolean isDirectory() {
		return this.entry.isDirectory();
	}

	public int getContentLength() {
		return this.entry.getContentLength();
	}

	public WarcConstants.CompressionType getRecordCompression() {
		return this.entry.getRecordCompression();
	}

	public int getUnCompressedLength() {
		return this.entry.getUnCompressedLength();
	}

	public byte[] getContent() throws FileNotFoundException {

		// Returns the header's bytes when it has them; otherwise it reads getContentLength bytes
		// from contentPosition, passing the header's compression mode, and caches them in the
		// header so the next call skips the read.
		byte[] buf = entry.getContent();
		if (buf == null) {
			try {
				buf = this.access.readContentDirect (entry.getRecordCompression(), contentPosition, entry.getContentLength());
				entry.setContent(buf);
			} catch (IOException ioe) {
				System.out.println ("IO error reading content");
				// Nothing is cached, so a later call reads again; the caller sees the failure.
				throw (FileNotFoundException) new FileNotFoundException("IO error reading content of " + this).initCause(ioe);
			}
		}
		return buf;
	}

	public WarcContentHandler getContentHandler() {
		return this.entry.getContentHandler();
	}

	public String getPayloadType() {
		return this.entry.getPayloadType();
	}

	public void releaseContent() {
		this.entry.setContent(null);
	}

	public void setContent(final byte[] content) {
		this.entry.setContent(content);
	}

	public void setTruncatedContent(final byte[] content, final String reason) {
		this.entry.setTruncatedContent(content, reason);
	}

	public String getVersion() {
		return this.entry.getVersion();
	}

	public String getField(final String name) {
		return this.entry.getField(name);
	}

	public void setField(final String name, final String value) {
		this.entry.setField(name, value);
	}

	public void setRecordId(final URI id) {
		this.entry.setRecordId(id);
	}

	public String getRecordId() {
		return this.entry.getRecordId();
	}

	public Collection<String> keys() {
		return this.entry.keys();
	}
}
