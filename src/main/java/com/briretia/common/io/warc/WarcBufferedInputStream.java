package com.briretia.common.io.warc;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Customized BufferedInputStream that shares the file position between the buffer and the FileInputStream.
 * 
 * 
 */
public class WarcBufferedInputStream extends BufferedInputStream {
	private FileChannel fc;
	
	private int bufSize;
	
	public WarcBufferedInputStream(FileInputStream is) {
		super(is);
		fc = is.getChannel();
		bufSize = buf.length;
		
	}

	public WarcBufferedInputStream(FileInputStream is, int bufSize) {
		super(is, bufSize);
		fc = is.getChannel();
		this.bufSize = bufSize;
	}

	

	public long getPosition() throws IOException {
		// The buffer holds the count bytes just before the channel position. For example, channel
		// at 16384, count 8192 and pos 100 give 8292.
		return fc.position() - count + pos;
	}
	
	@Override
	public long skip(long offset) throws IOException {
		// A skip that stays inside the buffered bytes only advances pos. Otherwise the channel is
		// repositioned and the buffer refilled. The requested offset is always returned.
		if ((pos + offset) < count) {
			pos += offset;
		} else {
			fc.position(getPosition() + offset);
			
			// Past the end of the file nothing is buffered.
			count = Math.max(in.read(this.buf), 0);
			
			// move to beginning of buff for first read
			this.pos = 0;
			this.markpos = this.count - 1;
		}
		
		return offset;
	}
}
