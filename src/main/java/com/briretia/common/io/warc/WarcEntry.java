package com.briretia.common.io.warc;

import com.briretia.common.io.warc.WarcConstants.CompressionType;
import com.briretia.common.io.warc.WarcConstants.RecordType;
import com.briretia.common.io.warc.content.WarcContentHandler;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Collection;

/**
 * A WARC entry has a header and a payload.
 * 
 */
public interface WarcEntry extends Cloneable, Comparable, Serializable {

    /**
     * Get the version of this record.
     * 
     * @return the version string
     */
    public String getVersion();

    /**
     * Set the record id.
     * 
     * @param id the id to use
     */
    public void setRecordId(URI id);

    /**
     * Get the record id syntactical URI.
     * 
     * @return the record id URI
     */
    public String getRecordId();

    /**
     * Get the entry type.
     */
    public RecordType getType();

    /**
     * Get the record field value for the specified key. Note: record field
     * values must be entered as get returns the first matching key.
     * 
     * @param key the field key to get the value for
     * @return the key field value or null
     * @see setField()
     */
    public String getField(String key);

    /**
     * Set a record field value.
     * 
     * @param key the field key
     * @param value the field value
     */
    public void setField(String key, String value);

    /**
     * Returns the payload type. This is usually one of the valid MIME types.
     * 
     * @return payload type
     */
    public String getPayloadType();

    /**
     * Get the record field keys.
     * 
     * @return the record keys
     */
    public Collection<String> keys();

    /**
     * Set the R-H header. This should only be used for non-field stylized headers.
     * 
     * @param header the supplementary record header text	
     */
    @Deprecated
    public void setHeader(String header);

    /**
     * Get the supplementary header text.
     * 
     * @return the supplementary header string	
     */
    @Deprecated
    public String getHeader();

    /**
     * Set the uncompressed record content raw bytes. The record definition explicitly allows binary payloads.
     * 
     * @param content the record payload
     */
    public void setContent(byte[] content);

    /**
     * Set the record content to a truncated form. This is only used for indexing.
     * 
     * @param content The truncated content
     * @param MIME The MIME type of the content handler to use
     */
    public void setTruncatedContent(byte[] content, String MIME);

    /**
     * Get the uncompressed record content raw bytes. The record definition explicitly allows binary payloads.
     * 
     * @return the payload raw bytes
     * @throws FileNotFoundException if a handler has not been set
     */
    public byte[] getContent() throws FileNotFoundException;

    /**
     * Get the content-length as determined by a content handler.
     */
    public int getContentLength();

    /**
     * Get the record content handler.
     */
    public WarcContentHandler getContentHandler();

    /**
     * Get the compression type used on this record.
     * 
     * @return the record's compression type
     */
    public CompressionType getRecordCompression();

    /**
     * Get the content length before compression.
     * 
     * @return uncompressed content length.
     */
    public int getUnCompressedLength();

    /**
     * Return true if record is considered a directory, excluding the current server prefix. This applies to any URI that looks like a directory and any MIME type listed as a directory type.
     * 
     * @return boolean indicating the record looks like a directory
     */
    public boolean isDirectory();

    /**
     * Returns the entry as a string.
     */
    public String toString();

    /**
     * Returns a clone of this <code>WarcEntry</code> instance.
     */
    public Object clone() throws CloneNotSupportedException;

    
    /**
     * Set the message digest to apply to content.
     * 
     * @param md The <code>MessageDigest</code> instance to use
     * @return true if able to set to the required digest
     */
    public boolean setMessageDigest(MessageDigest md);
}
