package com.briretia.common.io.warc;

import java.util.logging.Level;

/**
 * A collection of constants and enums used by the WARC file manipulation 
 * classes.
 */
public class WarcConstants {
	
	/** Name of the warcFile logger to obtain through <code>Logger.getLogger()</code>.*/
	public static final String WARCFILE_LOGGER = "warcFile";
	
	/** Default logging level. */
	public static final Level DFLT_LEVEL = Level.INFO;

	/** Open readable. @see WarcFile(File, int, compress) */
	public static final int OPEN_READ = 1;

	/** Open writable. @see WarcFile(File, int, compress) */
	public static final int OPEN_WRITE = 2;

	/** Delete WARC file. @see WarcFile(File, int, compress) */
	public static final int OPEN_DELETE = 4;

	/** Convenience newline string. */
	public static final String CRLF = "\r\n";

	/** WARC file version. */
	public static final String WARC_VERSION="0.18";

	/** Initial StringBuffer size in a WarcRecord. */
	public static final int WARC_RECORD_BUF_SIZE = 500;

	/** Initial ByteArrayOutputStream size in a WarcRecord. */
	public static final int WARC_CONTENT_BUF_SIZE = 50000;

	/** Default min size of record content in bytes to be compressed. */
	public static final int DFLT_COMPRESS_LENGTH = 150;
	
	/** WARC file compression default suffix. */
	public static final String COMPRESSION_SUFFIX = ".gz";

	/** Record start marker. */
	public static final String RECORD_START = "WARC/";

	/** Possible scan limit when searching for next record start. */
	public static final int SCAN_LIMIT = 8;

	/** Format for date+time stamp in WARC file. */
	public static final String WARC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	
	// record field keys with special forms.
	/** Key for compression type of this record. */
	public static final String COMPRESSION_MODE = "Compression-Mode";
	
	/** Key for length of uncompressed record content. */
	public static final String UNCOMPRESSED_CONTENT_LENGTH = "Uncompressed-Content-Length";
	
	/** Cache buffer size to use. */
	public static final int IO_BUF_SIZE = 128*1024;
	
	/** Number of cache buffers to use. */
	public static final int IO_BUF_NUM = 4;
	

	/**
	 * Valid content compression types for WARC files.
	 */	
	public enum CompressionType {
	    /** No compression. */
		none, 
		/** Compressed content but not records. */
		contentonly, 
		/** Compressed records. */
		all
	};
	
	/**
	 * Valid WARC record type strings.
	 */
	public enum RecordType {
	    /** WARC file information record. */
	    warcinfo, 
	    /** A request from a client to a server. */
	    request, 
	    /** A response from a server to a client. */
	    response, 
	    /** A resource record. */
	    resource, 
	    /** A metadata record. */
	    metadata, 
	    /** A revisit record. */
	    revisit,
	    /** A conversion record. */
	    conversion,
	    /** A continuation record. */
	    continuation,
	    /** An unsupported record type. */
	    unsupported
	};
	
	/**
	 * Avoid creation of class instances.
	 */
	private WarcConstants() {
       
    }
}
