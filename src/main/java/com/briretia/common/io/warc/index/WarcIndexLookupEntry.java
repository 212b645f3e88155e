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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WarcIndexEntry instances are returned when requesting an entry from an index.
 * Getting the record data is done via a link to the file accessor that found
 * the record. The record content is read from the file on first use.
 */
public class WarcIndexLookupEntry implements WarcIndexEntry {
	
	/**
	 * For serialisation compatibility.
	 */
	static final long serialVersionUID = -4303682249941558366L;
	/**
	 * Record position in the file.
	 */
	private long recordPosition = 0;
	/**
	 * Content position in the file.
	 */
	private long contentPosition = 0;
	/**
	 * Bytes of the content as stored in the file, compressed or not.
	 */
	private int storedLength = 0;
	/**
	 * The entry for the record.
	 */
	private WarcEntry entry = null;
	/**
	 * Reference to the file access class for this index entry.
	 */
	private WarcAccessor access = null;
	
	public static final Logger log
		= Logger.getLogger("com.briretia.common.io.warc.index.WarcIndexLookupEntry");
	
	/**
	 * All instances are meant to be created by the index.
	 */
	WarcIndexLookupEntry( WarcEntry entry, WarcAccessor access, long recordPosition,
						  long contentPosition ) {
		// References are stored, not copies. The content is loaded lazily into the shared entry on
		// the first getContent.
		this.entry = entry;
		this.access = access;
		this.recordPosition = recordPosition;
		this.contentPosition = contentPosition;
		// Taken before the content is loaded: setContent replaces Content-Length by the
		// uncompressed size.
		this.storedLength = entry.getContentLength();
	}
	
	/**
	 * Equality test.
	 *
	 * @param obj Object to test for equality. 
	 * @return True if equal.
	 */
	@Override
    public boolean equals(Object obj) {
		
		boolean result = false;
		
		if ( obj instanceof WarcIndexLookupEntry ) {
			
			WarcIndexLookupEntry that = (WarcIndexLookupEntry)obj;
			
			// That entry is compared through getEntry, so as a side effect it loads that record's
			// content from its file. The content position is not compared.
			result = access.equals(that.access)
					 && recordPosition == that.getPosition()
					 && entry.equals(that.getEntry());
		}
		
		return result;
	}
	
	/**
	 * Hash calculated from field values in this index entry.
	 * 
	 * @return Hash code.
	 */
	@Override
    public int hashCode() {
		
		int hash = 5;
		
		hash = 53 * hash + Long.hashCode(recordPosition);
		// Either field may be missing, as in a warcinfo record.
		hash = 53 * hash + Objects.hashCode(entry.getField("WARC-Record-ID")) +
		Objects.hashCode(entry.getField("WARC-Target-URI"));
		
		return hash;
	}
	
	/**
	 * Compare with another index entry by their string representations.
	 *
	 * @param obj The object to compare with. 
	 * @return One if obj is not a WarcIndexEntry, else, an integer
	 *          representing the result of the comparison.
	 */
	@Override
    public int compareTo(Object obj) {
		
		int result = 1;

		if ( obj instanceof WarcIndexEntry ) {
			
			/*
			 * Currently object comparison it via record string
			 */
			result = toString().compareTo(obj.toString());
		}

		return result;
	}
	
	/**
	 * Create a clone of this object.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {

		// entry and access are cloned, so content loaded lazily into the clone is not written into
		// the original's entry.
		WarcIndexLookupEntry created = (WarcIndexLookupEntry) super.clone();
		
		created.entry = (WarcEntry)entry.clone();
		created.access = (WarcAccessor)access.clone();

		return created;
	}

	/**
	 * Create a string representation of this index entry.
	 *
	 * @return Formatted string.
	 */
	@Override
    public String toString() {
		return "WarcIndexEntry file:" + access + "@" + recordPosition
		+ " " + entry.toString();
	}
	
	/**
	 * Get the record type
	 *
	 * @return RecordType identifier
	 */
	@Override
    public WarcConstants.RecordType getType() {
		return entry.getType();
	}
	
	/**
	 * Set the header of the underlying entry.
	 */
	@Override
	@Deprecated
    public void setHeader(String header) {
		entry.setHeader(header);
	}
	
	/**
	 * Get the header of the underlying entry.
	 */
	@Override
	@Deprecated
    public String getHeader() {
		return entry.getHeader();
	}
	
	/**
	 * Return the record header position of this record.
	 */
	@Override
    public long getPosition() {
		return recordPosition;
	}
	
	/**
	 * Return the content position of this record.
	 */
	@Override
    public long getContentPosition() {
		return contentPosition;
	}
	
	/**
	 * Return the referenced record meta data.
	 */
	@Override
    public WarcEntry getEntryHeader() {
		return entry;
	}
	
	/**
	 * Get the record unique id.
	 * 
	 * @return The record unique id.
	 */
	@Override
    public String getRecordId() {
		return entry.getRecordId();
	}
	
	/**
	 * Get the WarcEntry for this index entry. If the
	 * content is not present then the content is retrieved
	 * from the indexed file and added to this object. This
	 * make this operation slow for the first call and
	 * faster for all the other.
	 * 
	 * @return WarcEntry
	 */
	@Override
    public WarcEntry getEntry() {
		try {
			// A FileNotFoundException is only logged, and the entry is returned anyway, possibly
			// without content.
			getContent();
		} catch ( FileNotFoundException fnf ) {
			log.logp(Level.WARNING,"WarcIndexLookupEntry","getEntry",
					 "Content not found "+toString());
		}
		return entry;
	}

	public String getId() {
		return entry.getField("WARC-Record-ID");
	}

	/**
	 * Not supported
	 */
	@Override
    public boolean setMessageDigest(MessageDigest digest) {
		return false;
	}

	/**
	 * Return true if the WARC record is for a directory.
	 * 
	 * @return Boolean.
	 */
	@Override
    public boolean isDirectory() {
		return entry.isDirectory();
	}

	/**
	 * Get the content length of the record.
	 * 
	 * @return Length.
	 */
	@Override
    public int getContentLength() {
		return entry.getContentLength();
	}
	
	/**
	 * Get the record compression type.
	 * 
	 * @return The type.
	 */
	@Override
    public WarcConstants.CompressionType getRecordCompression() {
		return entry.getRecordCompression();
	}
	
	/**
	 * Get the content length of the uncompressed record.
	 * 
	 * @return Length.
	 */
	@Override
    public int getUnCompressedLength() {
		return entry.getUnCompressedLength();
	}

	/**
	 * Get the record payload type.
	 * 
	 * @return Type name.
	 */
	@Override
    public String getPayloadType() {
		return entry.getPayloadType();
	}

	/**
	 * Access the content of the WarcEntry. If the content
	 * is not present then the content is retrieved from the
	 * indexed file and added to this object. This make
	 * this operation slow for the first call and
	 * faster for all the other.
	 * 
	 * @return The uncompressed content.
	 */
	@Override
    public byte[] getContent() throws FileNotFoundException {

		log.entering("WarcIndexLookupEntry", "getContent");
		
		// Null content means it is not loaded yet.
		byte[] buf = entry.getContent();
		
		if ( buf == null ) {
			
			try {
				// The compression type tells the accessor how to decode. The content position and
				// stored length come from the header read at lookup time.
				buf = access.readContentDirect(entry.getRecordCompression(),
					  			    	contentPosition,
					  			    	storedLength);
				entry.setContent(buf);
			} catch ( IOException ioe ) {
				log.logp(Level.SEVERE,"WarcIndexLookupEntry","getContent",
						 "IO error reading content");
				// Nothing is cached, so a later call reads again; the caller sees the failure.
				throw (FileNotFoundException) new FileNotFoundException("IO error reading content of " + this).initCause(ioe);
			}
		}

		log.exiting("WarcIndexLookupEntry", "getContent");
		
		return buf;
	}

	/**
	 * Return the WarcContent handler for this entry.
	 * 
	 * @return Warc content handler.
	 */
	@Override
    public WarcContentHandler getContentHandler() {
		return entry.getContentHandler();
	}

	/**
	 * Release the reference to the entry content.
	 */
	public void releaseContent() {
		// After this, the next getContent reads the content from the file again.
		entry.setContent(null);
	}

	/**
	 * Set the content of the entry.
	 * 
	 * @param content The content.
	 */
	@Override
    public void setContent(byte[] content) {
		entry.setContent(content);
	}

	/**
	 * Set the truncated content of the entry.
	 * 
	 * @param content The content.
	 * @param truncated The truncation annotation.
	 */
	@Override
    public void setTruncatedContent(byte[] content, String truncated) {
		entry.setTruncatedContent(content, truncated);
	}

	/**
	 * Return the warc record version.
	 * 
	 * @return Version.
	 */
	@Override
    public String getVersion() {
		return entry.getVersion();
	}

	/**
	 * Return the value for the requested warc record key.
	 * 
	 * @return field.
	 */
	@Override
    public String getField(String key) {
		return entry.getField(key);
	}

	/**
	 * Set a field in the record header.
	 * 
	 * @param name The name of the field.
	 * @param value The field value.
	 */
	@Override
    public void setField(String name, String value) {
		entry.setField(name, value);
	}

	/**
	 * Set the record id header field value.
	 */
	@Override
    public void setRecordId(URI id) {
		entry.setRecordId(id);
	}
	
	/**
	 * Return the record header key set.
	 *
	 * @return Key set.
	 */
	@Override
    public Collection<String> keys() {
		return entry.keys();
	}
}
