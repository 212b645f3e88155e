package com.briretia.common.io.warc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Reads a WARC file from chosen byte offsets. open must succeed before seek or position are
 * called.
 */
public class WarcInputStream {

	private File warcFile = null;
	private FileInputStream sis = null;
	private FileChannel fc = null;
	
	public static final Logger log = Logger.getLogger("com.briretia.common.io.warc.WarcInputStream");

	public WarcInputStream(File warcFile) {
		this.warcFile = warcFile;
	}
	
	/**
	 * Always returns true; a failure to open is thrown instead.
	 */
	public boolean open() throws FileNotFoundException, IOException {
		
		boolean ok = true;
		this.sis =  new FileInputStream(this.warcFile);
		this.fc = this.sis.getChannel();
		
		return ok;
	}

	/**
	 * Moving fc also moves sis, because both share one file position. Each call wraps a new
	 * IO_BUF_SIZE (131072-byte) buffer. When compressed, position must be the start of a gzip
	 * member, since the gzip header is read at once.
	 */
	public DataInputStream seek(long position, boolean compressed) throws FileNotFoundException, IOException {
			
		DataInputStream dis = null;
		this.fc.position(position);
		
		BufferedInputStream bufStrm = new BufferedInputStream(this.sis, WarcConstants.IO_BUF_SIZE);
		if (compressed) {
			dis = new DataInputStream(new GZIPInputStream(bufStrm));
		} else {
			dis = new DataInputStream(bufStrm);
		}
		
		return dis;
	}
	
	/**
	 * Counts bytes the buffer has pulled from the file, which can be ahead of what the caller has
	 * consumed.
	 */
	public long position() throws IOException {
		return this.fc.position();
	}
	
	/**
	 * A failed close is logged, not thrown. Closing sis also closes fc.
	 */
	public void close() {
		try {
			if (this.sis != null) {
				this.sis.close();
			}
		} catch (IOException ioe) {
			log.logp(Level.WARNING, "WarcInputStream", "close", "IOException on close");
		}
	}

}
