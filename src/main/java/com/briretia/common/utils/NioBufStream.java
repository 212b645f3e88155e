package com.briretia.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InputStream subclass to wrap FileInputStream, and then provide
 * buffered io, adding support for mark/reset, and
 * skip, and using the nio interface.
 */

public class NioBufStream extends InputStream {

    /** Maxium number of buffer blocks to skip, based on current */
    private static final int BUF_SKIP_NO = 1;
    private FileInputStream is;
    private ByteBuffer buf;
    private FileChannel fc;

    /** Constant length to skip ahead */
    private int bufSkip=0;
    /** File position of the mark */
    private long markPosition = 0;

    public static final Logger log = Logger.getLogger("com.briretia.common.utils.NioBufStream");

    public NioBufStream(FileInputStream is, int bufLen) {
	this.is = is;
	bufSkip = bufLen * BUF_SKIP_NO;

      	// initialise our buffer, use direct and set to native order
      	buf = ByteBuffer.allocateDirect(bufLen);
      	buf.order(ByteOrder.nativeOrder());
        log.logp(Level.FINER,"NioBufStream","NioBufStream", "Using direct buffer:" + buf.isDirect());
      	// Flipping the new buffer leaves it with nothing remaining, so the first read fills it.
      	buf.flip(); 			

      	fc = is.getChannel();
    }

    /** Method to get next bit (or bits) of stream */
    private int readNxtBuf() throws IOException {
   	int actual;

    	buf.clear();
	actual = fc.read(buf);
	// reset output pointers; at end of file this leaves the buffer empty
	buf.flip();
	return actual;
    }

    /** Return the file position *without* the buffered data changing it */
    public long getPosition() throws IOException {
	// The channel sits just past the buffered data. E.g. at 65536 with 1000 bytes unread, the
	// position is 64536.
	long pos = fc.position();
        if (pos > 0)
            pos -= buf.remaining();
        return pos;
    }

    public int available() {
    	return(buf.remaining());    	
    }

    /** The mark is a file position, so it holds when the buffer is refilled. */
    public void mark(int markPoint) {
    	try {
    	    markPosition = getPosition();
    	} catch (IOException ioe) {
    	    throw new java.io.UncheckedIOException(ioe);
    	}
    }

    public void reset() throws IOException {
    	setPosition(markPosition);
    }

    public boolean markSupported() {
    	return true;
    }

    public long setPosition(long offset) throws IOException {
    	long rc =offset;

	// If within the currently buffered data, just change the buffer offset
        // else set the file position and refill the buffer
	if (((offset < fc.position())) && 
                (offset >= (fc.position() - (buf.remaining()+buf.position()))))
        {
    	    buf.position((int)(buf.position() + (offset - getPosition())));
        }
	else
        {
    	    fc.position(offset);
	    readNxtBuf();
        }

 	// Returns the requested offset, whichever path was taken.
 	return rc;
    }

    public long skip(long offset) throws IOException {
	long rc = offset;
  	long skipOffset;

    	// if we have enough buffer, just increment position
    	if (offset <= buf.remaining()) {
    	    buf.position((int)(buf.position() + offset));
    	}
    	else {
    	    // Work out the offset, then skip if the 
    	    //   buffer is within the skip limit
    	    skipOffset = (fc.position()+offset - buf.remaining());
	    if (skipOffset <= (fc.position()+bufSkip)) {
		// Read whole buffers until the channel passes the target. E.g. with the channel at 65536,
		// 1000 bytes unread and offset 5000, the target is 69536. One read moves the channel to
		// 131072, and the pointer is set to 69536 - 65536 = 4000.
		while ((rc = readNxtBuf()) >= 0 &&
	               (fc.position() < skipOffset))
	        {
		}

		// At end of file this returns the last read result instead of offset.
		if (rc > 0) {
	    	    rc = offset;
	            buf.position((int)(skipOffset - (fc.position()-buf.remaining())));
		}
	    }
            else {
	        long filePosition = ((fc.position() - buf.remaining()) + offset);
	    	fc.position(filePosition);
    	    	readNxtBuf();
	    }
        }

	return rc;
    }
    
    public int read() throws IOException {
	int actual = 1;

 	// if we need to read more, do it here
    	if (!buf.hasRemaining()) {
    	    actual = readNxtBuf();
    	}
    	if (actual > 0) {
            actual = buf.get() & 0xFF;
    	}
	return actual;    	
    }
    
    public int read(byte b[]) throws IOException {
	return read(b, 0, b.length);
    }
    
    public int read(byte b[], int offset, int len) throws IOException {
	int actual = 1;

    	if (!buf.hasRemaining()) {
    	    actual = readNxtBuf();
    	}
    	if (actual > 0)
        {
            // Copies only from the current buffer and never spans buffers, so fewer than len bytes
            // may be returned.
            if (len > buf.remaining())
                actual = buf.remaining();
            else
                actual = len;

            buf.get(b,offset,actual);
    	}

	return actual;
    }

    public void close() throws IOException {
        fc.close();
    }

}
