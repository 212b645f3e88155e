package com.briretia.common.io.warc;

import com.briretia.common.io.warc.index.WarcIndexHeader;
import com.briretia.common.io.warc.record.BaseWarcRecord;
import com.briretia.common.io.warc.record.WarcInfoRecord;
import com.briretia.common.io.warc.record.WarcMetadataRecord;
import com.briretia.common.io.warc.record.WarcRequestRecord;
import com.briretia.common.io.warc.record.WarcResourceRecord;
import com.briretia.common.io.warc.record.WarcResponseRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.input.CountingInputStream;

/**
 * Simplified Warc Entry processing to track Warc Entry scanning and random
 * access details.
 * 
 */
public class WarcAccessor implements Cloneable, Serializable {
	static final long serialVersionUID = 411925602677570L;

	// state information needed between runs for access
	private File warcFile = null;
	private int mode;
    private WarcConstants.CompressionType compression;
	
	// fields needed for record access
	private WarcInputStream warcIS = null;

	// logging
	public static final Logger log = Logger
			.getLogger("com.briretia.common.io.warc.WarcAccessor");

	/**
	 * The compression value given here is the default for every direct-read overload that takes no
	 * explicit compression. The mode value is only stored and returned by getMode.
	 */
	public WarcAccessor(File warcFile, int mode,
			WarcConstants.CompressionType compression) {
		this.warcFile = warcFile;
		this.mode = mode;
		this.compression = compression;
	}

	/**
	 * Only the file name is kept. It is moved into the parent directory of basePath, not into
	 * basePath itself. For example, basePath "/data/new/x.warc" and warcFile "/old/a.warc" give
	 * "/data/new/a.warc". If basePath has no parent, the bare name is used, relative to the
	 * working directory.
	 */
	public void relocate(String basePath) {
		// fix the possibly relocated warc file name

		File pathFile;
		String newPath;
		String name = warcFile.getName();
		pathFile = new File(basePath);
		if ((newPath = pathFile.getParent()) != null)
			name = newPath + File.separator + name;
		log.logp(Level.FINE, "WarcAccessor", "relocate", "basepath="
				+ basePath + " relocated warcFile=" + name);

		warcFile = new File(name);
	}

	/*
	 * Low level direct access for archive entries. Useful for random access and
	 * processing without a full file scan.
	 */
	// open the file for reading and set for specific record reading
	public boolean openDirect() throws FileNotFoundException, IOException {
		boolean ok = false;

		// The stream is created once and reused. open() still runs on every call.
		if (warcIS == null) {
			log.logp(Level.FINE, "WarcAccessor", "openDirect", "warcFile="
					+ warcFile.getAbsolutePath());

			warcIS = new WarcInputStream(warcFile);
		}
		ok = warcIS.open();

		return ok;
	}

	public void closeDirect() {

		// Setting the stream to null makes the next openDirect build a fresh stream.
		if (warcIS != null) {
			warcIS.close();
			warcIS = null;
		}
	}

	// fetch the open state from the Warc Input Stream
	public boolean getOpenState() {

		return (warcIS != null);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The stream is closed before copying, so the copy never shares it. The copy starts
		// closed. If reopening fails, this accessor stays closed and the clone is refused.
		WarcAccessor created = null;

		// get the shared file tracking completed
		if (warcIS == null) {
			created = (WarcAccessor) super.clone();
		} else {
			closeDirect();

			created = (WarcAccessor) super.clone();

			try {
				openDirect();
			} catch (Exception nfe) {
				throw new CloneNotSupportedException("warc file problem:" + nfe);
			}
		}

		// allocate the new local fields
		// The copy gets its own File object with an absolute path, while this accessor keeps its
		// original path.
		created.warcFile = new File(this.warcFile.getAbsolutePath());

		return created;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof WarcAccessor) {
			WarcAccessor that = (WarcAccessor) obj;

			// Only the file name is compared. Files with the same name in different directories
			// count as equal.
			result = this.warcFile.getName().equals(that.warcFile.getName());
		}

		return result;
	}

	@Override
	public int hashCode() {
		int hash = 7;

		// Built from the file name, as equals compares it.
		hash = 73 * hash + this.warcFile.getName().hashCode();

		return hash;
	}

	@Override
	public String toString() {

		return "WARC accessor using " + warcFile.toString();
	}

	/*
	 * Create an entry reflecting the supplied fields.
	 */
	public WarcEntry rebuildWarcEntry(HashMap<String, String> fields) {
		WarcEntry entry = null;

		// Returns null when WARC-Type is missing or a URI in the fields is invalid. The type name
		// must match an enum constant exactly. Unknown names become a BaseWarcRecord of type
		// unsupported.
		String recordType = fields.get("WARC-Type");

		if (recordType == null) {
			log.logp(Level.WARNING, "WarcAccessor", "rebuildWarcEntry",
					"missing WARC-Type field");
		} else {
			try {
				try {
					WarcConstants.RecordType type = WarcConstants.RecordType
							.valueOf(recordType);

					switch (type) {
					case warcinfo:
						entry = new WarcInfoRecord(fields);
						break;

					case resource:
						entry = new WarcResourceRecord(fields);
						break;

					case request:
						entry = new WarcRequestRecord(fields);
						break;

					case response:
						entry = new WarcResponseRecord(fields);
						break;

					case metadata:
						entry = new WarcMetadataRecord(fields);
						break;

					default:
						log.warning("WarcAccessor.rebuildWarcEntry: Unsupported record type: "
								+ type.toString());
						entry = new BaseWarcRecord(
								WarcConstants.RecordType.unsupported, fields);
					}
				} catch (IllegalArgumentException iae) {
					log.warning("WarcAccessor.rebuildWarcEntry: Ignoring unknown record type: "
							+ recordType);
					entry = new BaseWarcRecord(
							WarcConstants.RecordType.unsupported, fields);
				}
			} catch (URISyntaxException use) {
				log.severe("Invalid URI syntax: " + use);
			}
		}

		return entry;
	}

	/*
	 * Scan the input stream for the start of a record, looking at a limited
	 * number of lines.
	 */

	private String findRecordStart(DataInputStream din) throws IOException {
		String line = null;
		int i = 0;

		log.finer("WarcAccessor.findRecordStart: start scan for record start");

		// search for a record start but limit the number of lines scanned
		line = din.readLine();

		// At most SCAN_LIMIT non-matching lines are examined. After the last, one more line is
		// consumed but not checked, and null is returned. End of stream also returns null.
		while (i < WarcConstants.SCAN_LIMIT) {
			log.finer("WarcAccessor.findRecordStart: scan count=" + i
					+ " line=>" + line + "<=");
			if (line == null) {
				log.finer("WarcAccessor.findRecordStart: read null record while searching for start of record");
				break;
			}

			if (line.contains("WARC/")) {
				break;
			} else {
				++i;
				line = din.readLine();
			}
		}

		if (i >= WarcConstants.SCAN_LIMIT) {
			log.warning("WarcAccessor.findRecordStart: scan limit exceeded while searching for record start");
			line = null;
		}

		return line;
	}

	/*
	 * Read the next record header from the stream and build an entry from its
	 * fields.
	 */
	public WarcEntry processRecordHeader(DataInputStream din)
			throws IOException {
		String line;
		HashMap<String, String> fields;
		WarcEntry entry = null;

		log.fine("Entering WarcAccessor.processRecordHeader");

		fields = new HashMap<>();

		// search for a record start
		line = findRecordStart(din);

		if (line != null) {
			// process the record version
			log.finer("WarcAccessor.processRecordHeader: line=" + line + "<");

			// The version line must equal "WARC/0.18" exactly. Because the scan above only checks
			// contains, a line with extra text also ends up here and yields null.
			if (!line.equals("WARC/0.18")) {
				log.severe("WarcAccessor.processRecordHeader: WARC version mismatch, should be WARC/0.18 but was "
						+ line);
			} else {
				// field processing is a little tricky
				// since the fields can span multiple lines
				line = din.readLine();
				log.finer("WarcAccessor.processRecordHeader: line2=" + line);

				boolean ok = true;
				String nextLine;
				// The header ends at an empty line or end of stream. A line without ':' stops
				// parsing, but the fields read so far still build an entry.
				while (ok && line != null && !line.isEmpty()) {
					// get a following line to see if we have more than one line
					// for a field
					nextLine = din.readLine();

					log.finer("WarcAccessor.processRecordHeader: line4="
							+ nextLine);

					int divider = line.indexOf(':');
					if (divider >= 0) {
						// extract field name and value
						String key = line.substring(0, divider);
						// The split is at the first colon, so values containing colons, such as
						// URIs, stay whole.
						String value = line.substring(divider + 1);

						while (nextLine != null && (nextLine.startsWith(" ")
								|| nextLine.startsWith("\t"))) {
							// Continuation lines are appended trimmed and without a separator. For
							// example, " a" followed by "\tb" gives "ab".
							value += nextLine.trim();

							nextLine = din.readLine();

							log.finer("WarcAccessor.processRecordHeader: line5="
									+ nextLine);
						}

						log.finest("WarcAccessor.processRecordHeader: key="
								+ key.trim() + " value=" + value.trim());

						// Keys and values are trimmed. A repeated key overwrites the earlier
						// value.
						fields.put(key.trim(), value.trim());
					} else {
						log.severe("WarcAccessor.processRecordHeader: error, field tuple not in two parts");
						ok = false;
					}

					line = nextLine;
				}

				// Create an entry that reflects the contained fields
				entry = rebuildWarcEntry(fields);
			}
		}

		return entry;
	}

	/*
	 * Parse through the input stream and if found, read a record header and its
	 * content. Return the entry.
	 */
	public WarcEntry readNextEntry(DataInputStream dis) throws IOException {
		log.entering("WarcAccessor", "readNextEntry");

		int remaining = 0;
		WarcEntry entry = null;
		byte[] buf = null;

		entry = processRecordHeader(dis);

		if (entry != null) {
			// Content is read using the uncompressed length, even when the stored bytes are gzip
			// data.
			remaining = entry.getUnCompressedLength();
			
			if (entry.getRecordCompression().equals(WarcConstants.CompressionType.contentonly)) {
				int compressedRemaining = entry.getContentLength();
				
				// fetch and uncompress the bytes; the mark must cover the stored bytes and
				// what the gzip stream reads ahead past them
				dis.mark(compressedRemaining + 1024);

				DataInputStream gis = new DataInputStream(new GZIPInputStream(
						dis));

				buf = readContent(gis, remaining);

				// move past the compressed record
				dis.reset();
				dis.skipBytes(compressedRemaining);
			} else {
				// fetch the content bytes not compressed
				buf = readContent(dis, remaining);
			}

			// add the content to the entry
			entry.setContent(buf);
		}

		log.exiting("WarcAccessor", "readNextEntry");
		return entry;
	}

	/*
	 * Direct read positions the input stream and return the entry including its
	 * content.
	 */
	public WarcEntry readRecordDirect(long position) throws IOException {
		return readRecordDirect(compression, position);
	}
	
	public WarcEntry readRecordDirect(WarcConstants.CompressionType recordCompression, long position) throws IOException {
		log.entering("WarcAccessor", "readRecordDirect");

		WarcEntry entry = null;

		try {
			DataInputStream dis = warcIS.seek(position, recordCompression == WarcConstants.CompressionType.all);

			entry = readNextEntry(dis);

			if (entry != null) {
				// should this automatically set the content ?

				if (entry.getType() == WarcConstants.RecordType.unsupported) {
					entry = null;
				}
			}
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		}

		log.exiting("WarcAccessor", "readRecordDirect");
		return entry;
	}

	/*
	 * Direct read positions the input stream and return the entry for its
	 * header.
	 */
	public WarcIndexHeader readRecordHeaderDirect(long position)
			throws IOException {
		return readRecordHeaderDirect(compression, position);
	}
	
	public WarcIndexHeader readRecordHeaderDirect(WarcConstants.CompressionType recordCompression, long position)
			throws IOException {
		log.entering("WarcAccessor", "readRecordHeaderDirect");

		WarcEntry entry = null;
		WarcIndexHeader header = null;

		try {
			boolean whole = recordCompression == WarcConstants.CompressionType.all;
			CountingInputStream counter = new CountingInputStream(warcIS.seek(position, whole));
			DataInputStream dis = new DataInputStream(counter);

			// A whole-record gzip has no content offset in the file, so its content is read with
			// the header; otherwise the content starts where the header ends.
			entry = whole ? readNextEntry(dis) : processRecordHeader(dis);

			if (entry != null && entry.getType() == WarcConstants.RecordType.unsupported) {
				entry = null;
			} else if (entry != null) {
				header = new WarcIndexHeader(entry, whole ? position : position + counter.getByteCount());
			}

		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		}

		log.exiting("WarcAccessor", "readRecordHeaderDirect");
		return header;
	}

	public byte[] readContentDirect(long position, int length)
			throws IOException {
		return readContentDirect(compression, position, length);
	}
	
	/*
	 * Direct read positions the input stream and return the content bytes for a
	 * provided record range (no header fields are read).
	 */
	public byte[] readContentDirect(WarcConstants.CompressionType recordCompression, long position, int length)
			throws IOException {
		log.entering("WarcAccessor", "readContentDirect");

		byte[] buf = null;

		try {
			// seek to the record
			DataInputStream dis = warcIS.seek(position, recordCompression == WarcConstants.CompressionType.all);

			// got something try to read the entry content bytes
			buf = readContent(dis, length);
			if (recordCompression == WarcConstants.CompressionType.contentonly) {
				// the stored bytes are the gzip of the content
				buf = readContent(new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buf))), Integer.MAX_VALUE);
			}

		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		}

		log.exiting("WarcAccessor", "readContentDirect");
		return buf;
	}

	/**
	 * Read a set of bytes from the input stream based on the supplied length
	 * and return as a byte array.
	 * 
	 * @param is stream to read from
	 * @param length maximum number of bytes to read
	 * @return the bytes read, empty if length is not positive
	 * @throws java.io.IOException
	 */
	public byte[] readContent(DataInputStream is, int length)
			throws IOException {
		log.entering("WarcAccessor", "readContent");

		byte[] buf = new byte[0];

		log.logp(Level.FINER, "WarcAccessor", "readContent", "length="
				+ length);

		if (length > 0) {
			int readLen = 0;

			// use a fixed size memory for content processing
			ByteArrayOutputStream bas = new ByteArrayOutputStream(WarcConstants.WARC_CONTENT_BUF_SIZE);

			byte[] buffer = new byte[WarcConstants.WARC_CONTENT_BUF_SIZE];

			int remaining = length;
			readLen = (remaining > buffer.length) ? buffer.length : remaining;

			int len;
			len = is.read(buffer, 0, readLen);

			// The loop ends on -1 at end of stream, or on 0 once remaining reaches zero and
			// readLen becomes 0.
			while (len > 0) {
				bas.write(buffer, 0, len);

				remaining -= len;
				readLen = (remaining > buffer.length) ? buffer.length
						: remaining;

				len = is.read(buffer, 0, readLen);
			}

			buf = bas.toByteArray();
		}

		log.exiting("WarcAccessor", "readContent");
		return buf;
	}

	/*
	 * Simple property access methods.
	 */
	public File getWarcFile() {

		return warcFile;
	}

	public void setWarcFile(File p_warcFile) {
		this.warcFile = p_warcFile;
	}

	public int getMode() {

		return mode;
	}

    public WarcConstants.CompressionType getCompression() {
		return compression;
	}
}
