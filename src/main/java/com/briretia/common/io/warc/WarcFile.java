package com.briretia.common.io.warc;

import static com.briretia.common.io.warc.WarcConstants.*;

import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexEntry;
import com.briretia.common.io.warc.index.WarcIndexState;
import com.briretia.common.io.warc.record.WarcInfoRecord;
import com.briretia.common.io.warc.record.WarcMetadataRecord;
import com.briretia.common.io.warc.record.WarcRequestRecord;
import com.briretia.common.io.warc.record.WarcResourceRecord;
import com.briretia.common.io.warc.record.WarcResponseRecord;
import com.briretia.common.utils.NioBufStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * A WARC file object. Three types of WARC file objects can be created; an input WARC file, an output WARC file and an indexed WARC file. Indexed WARC files have a index file containing offsets
 * to records thereby allowing faster access.
 * <p> Input and output WARC files are fundamentally sequentially streams. NOTE: Some methods are for testing only and are marked as NOT FOR PRODUCTION.
 * 
 * The indexing class must be supplied by the caller.
 * 
 */
public class WarcFile implements Cloneable {

	// basic properties.
	/** The access mode. */
	private int mode = 0;

	/** The compression mode. */
	private CompressionType compression = CompressionType.contentonly;

	/** The input file. */
	private File warcFile = null;

	// I/O streams
	/** Input stream. */
	private WarcInputStream warcIS = null;

	/** The input WARC file information record. */
	private WarcInfoRecord warcFileInfo = null;

	/** The data input stream. */
	private DataInputStream inStrm = null;

	/** The write file stream. */
	private FileOutputStream fos = null;

	/** The output file stream. */
	private BufferedOutputStream outStrm = null;

	// operational attributes.
	/** Number of file entries. */
	private int numEntries = 0;

	/** UTF-8 charset. */
	private final Charset utf8 = Charset.forName("UTF-8");

	/** The digest algorithm. */
	private MessageDigest md = null;

	/**
	 * Set by closeWarcFile and by a buildIndex pass that reaches the end; size() throws until it
	 * is true.
	 */
	private boolean indexed = false;

	/** The WARC file's index object. */
	private WarcIndex index = null;

	/** The compression decision object. */
	private WarcCompressionControl compressionControl = new WarcCompressionControl();

	/** Manage the accessing of the WARC file. */
	protected WarcAccessor access = null;

	// WARC file creation indexing
	/** Decremental counter controlling progress callbacks. File creation. */
	private int createCount = 0;

	/** Progress callback interval. File creation. */
	private int createInterval = 0;

	/** The callback object wanted during file creation. */
	private WarcProgressCallback createProgress = null;

	/** A file stream channel for managing concurrency. */
	private FileChannel ifc = null;
	/** Bytes of content the last addEntry wrote, compressed or not. */
	private int writtenContentLength = 0;

	/** Track index creation. */
	private WarcIndexState createIndexState = null;

	/** IO buffer size to use. */
	private int bufSize = IO_BUF_SIZE;

	/** Number of buffers to use. */
	private int bufNum = IO_BUF_NUM;

	/** Logger for WARC file operations. */
	public static final Logger log = Logger.getLogger("com.briretia.common.io.warc");

	/**
	 * Open or create a WARC file. The target filename is checked for having a GZIP suffix and automatically compressed.
	 * 
	 * @param filename The filename
	 * @throws IOException
	 */
	public WarcFile(String filename) throws IOException {
		// Defaults to read mode with content-only compression. A .gz suffix means whole-record gzip.
		this(new File(filename), OPEN_READ, CompressionType.contentonly);
	}

	/**
	 * Open or create a WARC file on the local file system.
	 * 
	 * @param warcfile The WARC file
	 * @throws IOException
	 */
	public WarcFile(File warcfile) throws IOException {
		this(warcfile, OPEN_READ, CompressionType.contentonly);
	}

	/**
	 * Open or create a WARC file on the local file system.
	 * 
	 * @param warcfile The WARC file
	 * @param openMode The open mode
	 * @throws IOException
	 */
	public WarcFile(File warcfile, int openMode) throws IOException {
		this(warcfile, openMode, CompressionType.contentonly);
	}

	/**
	 * Open or create a WARC file on the local file system.
	 * 
	 * @param warcfile The WARC file
	 * @param openMode One of WarcConstants.OPEN_READ, WarcConstants.OPEN_WRITE, WarcConstants.OPEN_DELETE
	 * @param method The compression to use
	 * @throws IOException
	 */
	public WarcFile(File warcfile, int openMode, CompressionType method) throws IOException {
		// Only stores settings and builds the accessor. No file stream is opened until
		// openWarcFile, createWarcFile or buildIndex.
		warcFile = warcfile;
		mode = openMode;
		// A .gz name means whole-record gzip, for this object and the accessor the index keeps.
		compression = warcfile.getPath().endsWith(COMPRESSION_SUFFIX) ? CompressionType.all : method;
		// setup logging if none.
		if (log.getParent() == null) {
			// A logger obtained by name normally has the root logger as parent, so this console
			// fallback runs only when none was assigned.
			System.out.println("WarcFile setting logging defaults");
			log.addHandler(new ConsoleHandler());
		}

		// create an access object
		access = new WarcAccessor(warcFile, openMode, compression);
	}

	/**
	 * Clone a WARC file object.
	 * 
	 * @return the newly cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone is shallow, so access, index, fos and the write channel stay shared with
		// this object. md and warcFileInfo must both be set, because they are cloned without a
		// null check.
		WarcFile x = (WarcFile) super.clone();
		x.warcFile = new File(this.warcFile.getAbsolutePath());
		// The clone gets no open input or output stream of its own.
		x.outStrm = null;
		x.inStrm = null;
		x.md = (MessageDigest) this.md.clone();
		x.warcFileInfo = (WarcInfoRecord) this.warcFileInfo.clone();
		return x;
	}

	public String toString() {
		return "WARC file " + warcFile.toString() + " mode=" + mode;
	}

	/** 
	 * Return the WARC file logger. 
	 */
	public Logger getLogger() {
	    return log;
	}
		
	/**
	 * Set the log level.
	 * 
	 * @param lvl the log level
	 */
	public void setLogLevel(Level lvl) {
		log.setLevel(lvl);
	}

	/**
	 * Return the current log level.
	 * 
	 */
	public Level getLogLevel() {
		return log.getLevel();
	}

	/**
	 * Set the IO cache buffers. Must be called before building an index.
	 * 
	 * @param bufsize The size of the cache buffers in bytes
	 * @param num The number of cache buffers to use
	 */
	public void setBuffers(int bufsize, int num) {
		bufSize = bufsize;
		bufNum = num;
	}

	/**
	 * Reposition an output stream. Beware: resetting to an incorrect position will corrupt the WARC file.
	 * 
	 * @param position The location is bytes to start
	 * @return true if successfully set to that position
	 */
	public boolean setWritePosition(long position) throws IOException {
		// Takes effect only on a file made by createIndexedWarcFile, the only place ifc is
		// assigned. Otherwise the position is left alone and false is returned.
		boolean retval = false;
		if (ifc != null) {
			ifc.position(position);
			retval = true;
		}
		return retval;
	}

	/**
	 * If possible, checkpoint the WARC file.
	 * 
	 * @return true if a checkpoint has been performed
	 * @see WarcIndex.checkpoint()
	 */
	public boolean checkpoint() throws IOException {
		boolean retval = false;
		if (index != null) {
			// Reads the position from ifc, so this expects a file made by createIndexedWarcFile.
			index.checkpoint(ifc.position());
			retval = true;
		}
		return retval;
	}

	/**
	 * An formatted output of an entry to the file.
	 * 
	 * @param ps The output stream to use
	 * @param entry The entry to write
	 * @param content The byte content of the entry
	 */
	private void printRecord(PrintStream ps, WarcEntry entry, byte[] content) {
		// output the entry header first as fields and set compression attributes in the output.
		ps.printf("%1$s%2$s%3$s", RECORD_START, entry.getVersion(), CRLF);
		// Record layout written here: "WARC/" plus the version and CRLF, then one "key: value"
		// CRLF line per key in keys() order, then the optional header, a blank CRLF, the content,
		// and two more CRLFs. buildIndex relies on those last two CRLFs when it skips content
		// length + 4.
		for (String key : entry.keys().toArray(new String[0])) {
			ps.printf("%1$s: %2$s%3$s", key, entry.getField(key), CRLF);

		}

		// if present, the supplementary header.
		String hdr;
		if ((hdr = entry.getHeader()) != null) {
			ps.print(hdr);

		}
		// do the file blank line and payload
		ps.print(CRLF);
		// Content-Length must describe exactly these bytes, because readers skip records by it.
		// This is why addEntry swaps in the compressed size.
		ps.write(content, 0, content.length);
		// double blank line to separate.
		ps.print(CRLF + CRLF);
		// Flushes only the PrintStream chain. For whole-record gzip, addEntry finishes the gzip
		// member afterwards.
		ps.flush();
	}

	/**
	 * Add an existing WARC entry the output file.
	 * 
	 * @param entry The entry to add.
	 * @return true if a WarcEntry has been appended to the WARC file
	 */
	public boolean addEntry(WarcEntry entry) throws IOException {
		log.entering("WarcFile", "addEntry");
		// Writes nothing and returns false unless createWarcFile has opened outStrm.
		boolean retval = false;
		// reset stuff.
		PrintStream ps = null;
		ByteArrayOutputStream bas = null;
		GZIPOutputStream gzs = null;
		// only if an output file
		if (outStrm != null) {
			// want a compressed record output stream?
			if (compression == WarcConstants.CompressionType.all) {
				// With CompressionType.all each record becomes its own gzip member. The member is
				// finished below but not closed, so outStrm stays open for the next record.
				gzs = new GZIPOutputStream(outStrm);
				ps = new PrintStream(gzs);
			}
			else {
				ps = new PrintStream(outStrm);
			}
			// compress the content?
			if (compression == WarcConstants.CompressionType.contentonly && compressionControl.doCompression(entry)) {
				// do the compressed version first.
				bas = new ByteArrayOutputStream();
				// The content is compressed in memory first, so that Content-Length can carry the
				// compressed size before the header is printed.
				gzs = new GZIPOutputStream(bas);
				gzs.write(entry.getContent());
				gzs.finish();
				// entry appropriate fields.
				String cMode = entry.getField(COMPRESSION_MODE);
				// The caller's values are saved and put back after the write. Example: 1200
				// content bytes that compress to 400 are written with Content-Length 400 and
				// Uncompressed-Content-Length 1200, and then Content-Length returns to 1200.
				// Uncompressed-Content-Length stays on the entry, and so does Compression-Mode
				// when it had no earlier value.
				String cLength = entry.getField("Content-Length");
				entry.setField(COMPRESSION_MODE, CompressionType.contentonly.name());
				entry.setField(UNCOMPRESSED_CONTENT_LENGTH, cLength);
				entry.setField("Content-Length", Integer.toString(bas.size()));
				// and do the file printout.
				writtenContentLength = bas.size();
				printRecord(ps, entry, bas.toByteArray());
				// reset back to caller's values.
				if (cMode != null) {
					entry.setField(COMPRESSION_MODE, cMode);

				}
				entry.setField("Content-Length", cLength);

			}
			else {
				// no compression used.
				entry.setField(COMPRESSION_MODE, WarcConstants.CompressionType.none.name());
				// Runs for CompressionType.none, for CompressionType.all (which compresses the
				// whole record rather than the content), and for content that compressionControl
				// declines. The content bytes are written unchanged, so the mode is recorded as
				// none.
				writtenContentLength = entry.getContent().length;
				printRecord(ps, entry, entry.getContent());

			}
			// terminate the os stream.
			if (compression == WarcConstants.CompressionType.all) {
				gzs.finish();

			}
			ps.flush();
			// update state ok.
			numEntries++;
			// createCount counts down from createInterval, so the callback fires every
			// createInterval records; with an interval of 100 it fires at entries 100, 200 and so
			// on. numEntries includes the warcinfo record. An interval of 0 never starts the
			// count.
			if (createCount > 0) {
				createCount--;
				if (createCount == 0) {
					if (createProgress != null) {
						createProgress.update(0, numEntries, "WARC file");
					}
					createCount = createInterval;

				}

			}
			retval = true;

		}
		log.exiting("WarcFile", "addEntry");
		return retval;
	}

	/**
	 * Append a indexed WARC entry to the WARC file and add into the index file if present in the WarcIndex object.
	 * 
	 * @param entry The entry to add.
	 * @return true if a WarcEntry has been appended to the WARC file
	 */
	public boolean addIndexedEntry(WarcEntry entry) throws IOException {
		// Needs a file made by createIndexedWarcFile, because ifc, createIndexState and index are
		// all used without checks.
		log.entering("WarcFile", "addIndexedEntry");
		// add to file to determine offset.
		long offset = ifc.position();
		boolean retval = addEntry(entry);
		// Flushing keeps the channel position equal to the end of the written data, which is
		// where the content and the next record start are counted from.
		outStrm.flush();
		createIndexState.next(offset);
		// The content ends just before the two closing CRLFs. Whole-record gzip has no plain
		// content offset, so the record start is given.
		long contentPosition = compression == CompressionType.all ? offset : ifc.position() - 4 - writtenContentLength;
		// add to index as specified.
		index.addEntry(entry, offset, contentPosition);
		log.finer("added index entry key=" + entry.getRecordId());
		log.exiting("WarcFile", "addIndexedEntry");
		return retval;
	}

	/**
	 * Indexes a whole-record gzip file, where each record is a gzip member of its own. A record is
	 * indexed at the start of its member, which is read to its end to find where the next starts.
	 *
	 * @return the end of the last record read
	 */
	private long indexGzipMembers(FileInputStream sis) throws IOException {
		BufferedInputStream members = new BufferedInputStream(sis, bufSize);
		long length = warcFile.length();
		long recordPos = 0;
		while (recordPos < length) {
			DataInputStream ins = new DataInputStream(new GzipCompressorInputStream(members, false));
			WarcEntry entry = access.processRecordHeader(ins);
			if (entry == null) {
				break;
			}
			if (entry.getType() != RecordType.unsupported) {
				createIndexState.next(recordPos);
				this.index.addEntry(entry, recordPos, recordPos);
			}
			IOUtils.skip(ins, Long.MAX_VALUE);
			// The member's stream stops at its end, so what the buffer and file still hold follows it.
			recordPos = length - members.available();
		}
		return recordPos;
	}

	/**
	 * Read a WARC file entry.
	 * 
	 * @return The entries's WarcEntry object
	 */
	public WarcEntry readEntry() throws IOException {
		// Reads from inStrm, which openWarcFile sets up.
		log.entering("WarcFile", "readEntry");
		// loop while info or unsupported entries are found.
		WarcEntry entry = access.readNextEntry(inStrm);
		// warcinfo and unsupported records are consumed without being returned. A warcinfo record
		// also replaces warcFileInfo and the compression mode for the rest of the read.
		while (entry != null && (entry.getType() == RecordType.warcinfo || entry.getType() == RecordType.unsupported)) {
			if (entry.getType() == RecordType.warcinfo) {
				warcFileInfo = (WarcInfoRecord) entry;
				compression = warcFileInfo.getCompression();

			}
			entry = access.readNextEntry(inStrm);

		}
		numEntries++;
		log.exiting("WarcFile", "readEntry");
		return entry;
	}

	/**
	 * Create the WARC-INFO entry for this WARC file.
	 * 
	 * @param warcID The unique ID of the info record.
	 * @param argBlock The argument block to use in addition to ones from system properties.
	 */
	private void createWarcFileHeader(String warcID, WarcRecordBlock argBlock) throws IOException {
		// A null argBlock is replaced by an empty block.
		if (argBlock == null) {
			argBlock = new WarcRecordBlock();
		}
		// some properties.
		Properties props = System.getProperties();
		argBlock.addKeyValue("warcfile.software", "Briretia WarcFile Store");
		argBlock.addKeyValue("os.name", props.getProperty("os.name"));
		argBlock.addKeyValue("os.version", props.getProperty("os.version"));
		argBlock.addKeyValue("java.version", props.getProperty("java.version"));

		// operator.
		Map<String, String> env = System.getenv();
		// If USER is not set, env.get returns null and that null becomes the operator value.
		argBlock.addKeyValue("operator", env.get("USER"));
		// creation datetime.
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar ts = Calendar.getInstance(tz, Locale.ENGLISH);
		String tstamp = ts.get(Calendar.YEAR) + "-" + (ts.get(Calendar.MONTH) + 1) + "-" + ts.get(Calendar.DATE) + "-" + ts.get(Calendar.HOUR_OF_DAY) + "-" + ts.get(Calendar.MINUTE) + "-" + ts.get(Calendar.SECOND);
		argBlock.addKeyValue("creation-timestamp", tstamp);
		// actual warcinfo ID URI id.
		if (warcID == null) {
			// Both branches append the timestamp, so the warcinfo id changes with each second of
			// creation.
			warcID = "WarcFile-" + tstamp;
		}
		else {
			warcID = warcID.concat("-" + tstamp);
		}
		// warcinfo is the only type buildWarcEntry can make before warcFileInfo exists; every
		// other type copies that record's WARC-Record-ID.
		warcFileInfo = (WarcInfoRecord) buildWarcEntry(RecordType.warcinfo, warcID);
		// add payload
		warcFileInfo.setContent(argBlock.getContent());
		// add info record and flush buffer.
		this.addEntry(warcFileInfo);
		// Flushing puts the header on disk before any other record. It also moves the channel
		// position past the header, so the first indexed offset starts after it.
		outStrm.flush();
	}

	/**
	 * Create a writable WARC file. Equivalent to createWarcFile(null, null).
	 */
	public boolean createWarcFile() throws IOException {
		return this.createWarcFile(null, null);

	}

	/**
	 * Create a writable WARC file. Equivalent to createWarcFile(warcID, null).
	 *
	 * @param warcID The URI of the warcinfo record
	 */
	public boolean createWarcFile(String warcID) throws IOException {
		return this.createWarcFile(warcID, null);

	}

	/**
	 * Create a writable WARC file. Equivalent to createWarcFile(warcID, argBlock, 0, null).
	 *
	 * @param warcID The URI of the warcinfo record.
	 * @param argBlock The extra arguments for the warcinfo. Can be null.
	 */
	public boolean createWarcFile(String warcID, WarcRecordBlock argBlock) throws IOException {

		return createWarcFile(warcID, argBlock, 0, null);

	}

	/**
	 * Create a writable WARC file. If the filename ends in .gz the file is automatically compressed.
	 *
	 * @param warcID The URI of the warcinfo record.
	 * @param argBlock The extra arguments for the warcinfo. Can be null.
	 * @param progInterval Interval to print progress string.
	 * @param progObj Object with callback for progress information during this process.
	 * @return True if all ok.
	 */
	public boolean createWarcFile(String warcID, WarcRecordBlock argBlock, int progInterval, WarcProgressCallback progObj) throws IOException {
		log.entering("WarcFile", "createWarcFile");
		boolean retval = false;
		// set the progress object first.
		createInterval = progInterval;
		createProgress = progObj;
		createCount = createInterval;
		// only create if a write mode.
		if (mode == OPEN_WRITE) {

			// Reached only when mode is exactly OPEN_WRITE (2). A combined value such as 6 skips
			// creation and returns false.
			log.logp(Level.FINER, "WarcFile", "createWarcFile", "creating warc file: " + warcFile.getAbsolutePath());
			// gzip the output.
			if (warcFile.getPath().endsWith(COMPRESSION_SUFFIX)) {
				// A .gz name overrides the constructor's compression with whole-record gzip.
				compression = CompressionType.all;
			}
			// the output streams.
			fos = new FileOutputStream(warcFile);
			outStrm = new BufferedOutputStream(fos);
			// create and add the file info record.
			createWarcFileHeader(warcID, argBlock);

			retval = true;
		}
		log.exiting("WarcFile", "createWarcFile");
		return retval;
	}

	/**
	 * Create a writable Indexed WARC file.
	 * 
	 * @param index The index to use.
	 */
	public boolean createIndexedWarcFile(WarcIndex index) throws IOException {
		return this.createIndexedWarcFile(index, null, null, 0, 0, null, 0, null);
	}

	/**
	 * Create a writable Indexed WARC file. Equivalent to createIndexedWarcFile(index, warcID, argBlock, 0, 0, null, 0, null).
	 * 
	 * @param index The index to use.
	 */
	public boolean createIndexedWarcFile(WarcIndex index, String warcID, WarcRecordBlock argBlock) throws IOException {
		return this.createIndexedWarcFile(index, warcID, argBlock, 0, 0, null, 0, null);
	}

	/**
	 * Create a writable Indexed WARC file.
	 *
	 * @param index The index to use.
	 * @param warcID The URI of the warcinfo record.
	 * @param argBlock The extra arguments for the warcinfo. Can be null.
	 * @param chkPntInterval Number of records between checkpoints.
	 * @param recPrgInterval Interval to print progress string during file creation.
	 * @param recProgObj Object with callback for progress information during file creation.
	 * @param idxPrgInterval Interval to print progress string during file create indexing
	 * @param idxProgObj Object with callback for progress during file creation indexing
	 * @return True if all ok.
	 */
	public boolean createIndexedWarcFile(WarcIndex index, String warcID, WarcRecordBlock argBlock, int chkPntInterval, int recPrgInterval, WarcProgressCallback recProgObj, int idxPrgInterval, WarcProgressCallback idxProgObj) throws IOException {
		log.entering("WarcFile", "addIndexedEntry");
		// create the file first as normal.
		boolean retval = this.createWarcFile(warcID, argBlock, recPrgInterval, recProgObj);
		// Index setup runs only after a successful create; otherwise no index is set and false is
		// returned. ifc comes from the same fos that outStrm wraps, so its position tracks the
		// bytes flushed so far.
		if (retval) {
			// index records in parallel with writing them.
			this.index = index;
			this.index.addAccessor(access);
			this.createIndexState = new WarcIndexState(index, chkPntInterval, idxPrgInterval, idxProgObj);
			// and start managing it.
			this.index.startCacheMan();
			createIndexState.initialise();
			// and need a stream channel for concurrency.
			this.ifc = fos.getChannel();
		}
		log.exiting("WarcFile", "addIndexedEntry");
		return retval;
	}

	/**
	 * Open a readable WARC file. Handles automatic compression of WARC files.
	 */
	public boolean openWarcFile() throws IOException {
		log.entering("WarcFile", "openWarcFile");
		boolean retval = false;
		// A .gz suffix forces whole-record gzip when reading as well, overriding the constructor's
		// compression.
		if (warcFile.getPath().endsWith(COMPRESSION_SUFFIX)) {
			compression = CompressionType.all;
		}

		// Only an exact OPEN_READ opens the file; any other mode returns false.
		if (mode == OPEN_READ) {
			// open an input stream and prepare the warcinfo entry.
			warcIS = new WarcInputStream(warcFile);
			warcIS.open();
			// Reading starts at offset 0. The flag tells seek whether whole-record gzip is in use.
			inStrm = warcIS.seek(0, compression == CompressionType.all);
			try {
				warcFileInfo = new WarcInfoRecord();
				warcFileInfo.setCompression(compression);
				retval = true;
			}
			catch (URISyntaxException use) {
				log.severe("invalid URI syntax: " + use);
			}

		}
		log.exiting("WarcFile", "openWarcFile");
		return retval;
	}

	/**
	 * Close a WARC file, completing any index being built and closing the open streams.
	 */
	public void closeWarcFile() throws IOException {
		log.entering("WarcFile", "closeWarcFile");
		indexed = true;
		// if an indexed file, set indexes state done.
		if (createIndexState != null) {
			log.logp(Level.FINER, "WarcFile", "closeWarcFile", " closing warc index" + index.getIndexFileName());
			// ifc exists only for a file made by createIndexedWarcFile. Its final position marks
			// the end of the data for the index.
			if (ifc != null) {
				long pos = ifc.position();
				createIndexState.shutdown(pos);
				index.complete(pos);
			}
			index.stopCacheMan();
			// Cleared so that a second close, for example from finalize, does not shut the index
			// down again.
			createIndexState = null;
			// index (hopefully) now done so set flag.
			indexed = true;
		}
		// close output stream.
		if (mode == OPEN_WRITE) {
			log.logp(Level.FINER, "WarcFile", "closeWarcFile", "closing written warc file: " + outStrm);
			// This flushes the file stream only. outStrm.close below flushes its own buffer and
			// then closes fos.
			fos.flush();
			createInterval = 0;
			createCount = 0;
			createProgress = null;
			if (outStrm != null) {
				outStrm.close();
				// Nulled so that a repeated close skips this step and a later addEntry writes
				// nothing.
				outStrm = null;
			}

		}

		// close input stream.
		if (mode == OPEN_READ && inStrm != null) {
			log.logp(Level.FINER, "WarcFile", "closeWarcFile", "closing read warc file" + warcIS);
			warcIS.close();
			// Nulled so that a repeated close, for example from finalize, skips this block.
			inStrm = null;

		}
		log.exiting("WarcFile", "closeWarcFile");
	}

	/**
	 * Build an index for this WARC file. The WarcFile object must be in readable state.
	 *
	 * @param index To use for the file index
	 */
	public WarcIndex buildIndex(WarcIndex index) throws IllegalStateException, IOException {
		return this.buildIndex(index, 0, 0, null);
	}

	/**
	 * Build an index for this WARC file. The WarcFile object must be in readable state.
	 *
	 * @param index To use for the file index
	 * @param chkPntInterval Number of records between checkpoints.
	 * @param recPrgInterval Interval to print progress string during indexing.
	 * @param recProgObj Object with callback for progress information during indexing.
	 */
	public WarcIndex buildIndex(WarcIndex index, int chkPntInterval, int recPrgInterval, WarcProgressCallback recProgObj) throws IllegalStateException, IOException {
		log.entering("WarcFile", "buildIndex");
		// Only an exact OPEN_WRITE is refused. Any other mode indexes by opening the file
		// directly, without needing openWarcFile.
		if (mode == OPEN_WRITE) {
			throw new IllegalStateException("Cannot index during file creation");
		}

		// build index if none built.
		if (this.index == null) {
			// save the index to be built and add our accessor to it.
			this.index = index;
			this.index.addAccessor(access);
			// build the index file.
			this.createIndexState = new WarcIndexState(index, chkPntInterval, recPrgInterval, recProgObj);
			this.index.startCacheMan();
			createIndexState.initialise();
			// nio stream and data input stream
			FileInputStream sis = null;
			NioBufStream bis = null;
			DataInputStream ins = null;

			WarcEntry entry;
			// initialise for closing.
			long recordPos = 0;
			try {
				sis = new FileInputStream(warcFile);
				// bufSize from setBuffers is used here, so setBuffers must be called before
				// indexing.
				bis = new NioBufStream(sis, bufSize);
				ins = new DataInputStream(bis);

				// process the file header and add all records.
				long pos = 0;
				int skip = 0;
				int recordCount = 0;
				// Each header read leaves the stream at the start of that record's content. A null
				// entry ends the loop. Whole-record gzip files are indexed member by member instead.
				if (compression == CompressionType.all) {
					recordPos = indexGzipMembers(sis);
					entry = null;
				} else {
					entry = access.processRecordHeader(ins);
				}
				while (entry != null) {
					pos = bis.getPosition();
					log.logp(Level.FINER, "WarcFile", "buildIndex", "recordPosition=" + recordPos + " contentPosition=" + pos);
					// content plus the two trailing CRLFs.
					skip = entry.getContentLength() + 4;
					// only add supported records.
					if (entry.getType() != RecordType.unsupported) {
						createIndexState.next(recordPos);
						log.logp(Level.FINE, "WarcFile", "buildIndex", "adding record with URI=" + entry.getRecordId());
						// The index gets both the record start and the content start. Unsupported
						// records are skipped over but not indexed.
						this.index.addEntry(entry, recordPos, pos);
						recordCount++;
					}

					// move to next record header.
					recordPos = pos + skip;
					// DataInputStream adds no buffering, so reading through ins and skipping on
					// bis share one position.
					bis.skip(skip);
					entry = access.processRecordHeader(ins);

				}
				createIndexState.shutdown(recordPos);
				bis.close();
				// index (hopefully) now done so set flag.
				indexed = true;
			}
			catch (FileNotFoundException fnf) {
				// A missing file is logged rather than thrown. indexed stays false, and the index
				// returned may be empty.
				log.logp(Level.SEVERE, "WarcFile", "buildIndex", "WARC file " + warcFile.getAbsolutePath() + " does not  exist");
			}
			finally {
				// Also runs when an IOException is on its way out, completing the index at the
				// last record boundary reached. The checkpoint restarts the cache manager, so it
				// is stopped after.
				this.index.complete(recordPos);
				this.index.stopCacheMan();

				if (ins != null) {
					ins.close();

				}
				if (sis != null) {
					sis.close();

				}
			}
		}
		// return the index object.
		log.exiting("WarcFile", "buildIndex");
		// If an index was already set, it is returned unchanged and the argument is ignored.
		return this.index;
	}

	/**
	 * Get the index object used for this WARC file. Returning null implies not indexed.
	 *
	 */
	public WarcIndex getWarcIndex() {
		return this.index;

	}

	/**
	 * Get and enumeration of the entries in the WARC file.
	 *
	 * @param index To use for the file index
	 */
	public Enumeration<WarcIndexEntry> entries(WarcIndex index) throws IllegalStateException, IOException {
		log.entering("WarcFile", "entries");
		Enumeration<WarcIndexEntry> enm = null;
		// build the index first if none.
		if (this.index == null) {
			// The index is built on first use; after that the argument is ignored.
			this.index = buildIndex(index);
		}

		// and now assign the enumeration.
		if (this.index != null) {
			// Enumerates the index's values rather than rereading the file, so the order follows
			// the index.
			enm = new WarcFileEntryEnumeration<WarcIndexEntry>(this.index);
		}
		log.exiting("WarcFile", "entries");
		return enm;
	}

	@Override
	protected void finalize() {
		// a safety net to close off resources
		try {
			// closeWarcFile may run twice, once when called directly and once here; its null
			// checks mean each stream is closed only once.
			this.closeWarcFile();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * For NON PRODUCTION test only. Get the warc file data input stream.
	 *
	 * @return the input stream.
	 */
	public InputStream getInputStream() {
		return inStrm;
	}

	/**
	 * For NON PRODUCTION test only. Get the warc file data output stream.
	 *
	 * @return the output stream.
	 */
	public OutputStream getOutputStream() {
		return outStrm;
	}

	/**
	 * Get the WARC file's name.
	 *
	 * @return the file name.
	 */
	public String getName() {
		return warcFile.getPath();
	}

	/**
	 * Return the number of entries in an indexed WARC file.
	 */
	public int size() {
		log.entering("WarcFile", "size");
		// For a written file, numEntries includes the warcinfo record. For a read file, it counts
		// readEntry calls.
		if (!indexed) {
			throw new IllegalStateException("Warc file not completed");
		}
		log.exiting("WarcFile", "size");
		return numEntries;
	}

	/**
	 * Build a WARC entry object of specified type. If a supported type (RecordType) then return the object otherwise returns null. Fills
	 * the header with compulsory WARC file fields and a common entry is the warcinfo-ID header value.
	 * 
	 * @param type The type of the WARC entry to create
	 * @param warcID The record id of the new entry
	 * 
	 */
	public WarcEntry buildWarcEntry(RecordType type, String warcID) {
		log.entering("WarcFile", "buildWarcEntry");
		// Returns null for types this method does not build and when the id is not valid URI
		// syntax.
		WarcEntry entry = null;
		try {
			// Types other than warcinfo read warcFileInfo, so createWarcFile or openWarcFile must
			// run first. Metadata records are built without a message digest.
			switch (type) {
			case warcinfo:
				entry = new WarcInfoRecord(warcID, warcFile.getAbsolutePath());
				entry.setMessageDigest(md);
				break;
			case resource:
				entry = new WarcResourceRecord(warcID);
				entry.setField("WARC-Warcinfo-ID", warcFileInfo.getField("WARC-Record-ID"));
				entry.setMessageDigest(md);
				break;
			case request:
				entry = new WarcRequestRecord(warcID);
				entry.setField("WARC-Warcinfo-ID", warcFileInfo.getField("WARC-Record-ID"));
				entry.setMessageDigest(md);
				break;
			case response:
				entry = new WarcResponseRecord(warcID);
				entry.setField("WARC-Warcinfo-ID", warcFileInfo.getField("WARC-Record-ID"));
				entry.setMessageDigest(md);
				break;
			case metadata:
				entry = new WarcMetadataRecord(warcID);
				entry.setField("WARC-Warcinfo-ID", warcFileInfo.getField("WARC-Record-ID"));
				break;
			default:
				log.warning("WarcFile.buildWarcEntry: Unsupported record type: " + type.toString());
			}
		}
		catch (URISyntaxException use) {
			log.severe("Invalid URI syntax: " + use);
		}
		log.exiting("WarcFile", "buildWarcEntry");
		return entry;
	}

	/**
	 * Return the warcinfo ID.
	 * 
	 */
	public String getWarcInfoId() {
		return warcFileInfo.getField("WARC-Record-ID");
	}

	/**
	 * Set the message digest algorithm by name, e.g. "MD5" or "SHA1".
	 */
	public void setMessageDigestAlgorithm(String algorithm) throws NoSuchAlgorithmException {
		// Affects only entries built afterwards, because buildWarcEntry hands md to each new
		// entry. clone also needs md to be set.
		md = MessageDigest.getInstance(algorithm);
	}

	/**
	 * Return the warcinfo date-time string.
	 * 
	 */
	public String getWarcDate() {
		return warcFileInfo.getField("WARC-Date");
	}

	/**
	 * Get the current MIME types not to be compressed.
	 * 
	 * @return list of current type strings.
	 */
	public String[] getNoCompressTypes() {
		// compressionControl is consulted by addEntry only in contentonly mode.
		return compressionControl.getNoCompressTypes();

	}

	/**
	 * Set the current list of MIME types not to be compressed.
	 * 
	 * @param type The type to add to the compression control list
	 */
	public void setNoCompressTypes(String type) {
		compressionControl.setNoCompressTypes(type);
	}

	/**
	 * See if MIME type is in the list of no compress types.
	 * 
	 * @param type The MIME compress type to check for
	 * @return true if type exists in no compress list
	 */
	public boolean inNoCompressTypes(String type) {
		return compressionControl.inNoCompressTypes(type);
	}

	/**
	 * Clear the current list of no compression MIME types.
	 */
	public void clearNoCompressTypes() {
		compressionControl.clearNoCompressTypes();
	}

	/**
	 * Get the current number of no compression MIME types known.
	 * 
	 * @return number of no compression MIME types.
	 */
	public int numberNoCompressTypes() {
		return compressionControl.numberNoCompressTypes();
	}
}
