package com.briretia.common.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * MetaDataInserterOutputStream is an OutputStream implementation which
 * wraps another stream and inserts some meta data into the HTML output.
 * This is intended to be used for the filters that can output HTML.
 *
 */

public class MetaDataInserterOutputStream extends OutputStream {

	/** Internal reference to the wrapped stream */
	OutputStream underlyingStream;
	/** The metadata that will be added */
	String metaDataToWrite;
	
	/** Byte buffer, used for checking for HTML tags */
	int myBuffer[] = new int[6];
	/** Number of valid bytes in the byte buffer */
	int bufferIndex = 0;
	
	/** When true, we've found the place to write the metadata and just act as a pipe  */
	boolean finishedInsertion = false;
	
	/** When true, we've found the start of the <head> tag and are now looking for the end of tag (">") */
	boolean lookingForEndHead = false;

	/**
	 * Create a MetaDataInserterOutputStream with the given metadata 
	 * which will be added into the given stream.
	 * @param	toIntercept		the stream to wrap and insert into
	 * @param	metadata		the metadata to add into the HTML output
	 * @throws	IOException
	 */
	public MetaDataInserterOutputStream(OutputStream toIntercept, String metadata)
	throws IOException {
		underlyingStream = toIntercept;
		metaDataToWrite = metadata;
	}

	/**
	 * Write byte b into the stream - this implementation uses a
	 * finite state machine to modify as little of the stream as
	 * possible to add the required metadata.
	 * @param b new byte to write
	 * @throws IOException
	 */
	@Override
	public void write(int b)
	throws IOException {
		// Until a head or body tag is seen, bytes are held in a 6-byte window and compared
		// case-insensitively. If neither tag ever appears, the metadata is never written.
		if (finishedInsertion) { // Just stream the rest of the input to the output
			underlyingStream.write(b);
		} else if (lookingForEndHead) {
			underlyingStream.write(b);
			// The metadata is written straight after the '>' that closes the head start tag.
			if (b == '>') { // Finished this <head> tag
				writeMetadata();
				finishedInsertion = true;
			}
		} else {
			myBuffer[bufferIndex] = b;
			bufferIndex++;
			if (bufferIndex == myBuffer.length) { // Just check the buffer & reset it
				String buf = genString(myBuffer);
				if (buf.equals("<head>")) { // Respect the existing head & drop in this meta data
					flushInternal(bufferIndex);
					writeMetadata();
					finishedInsertion = true;
				} else if (buf.equals("<body>")) { // Create a new head tag and throw the metadata in it
					// No head tag came before body, so a head holding the metadata is written
					// ahead of the buffered "<body>".
					underlyingStream.write("<head>\n".getBytes());
					writeMetadata();
					underlyingStream.write("</head>\n".getBytes());
					flushInternal(bufferIndex);
					finishedInsertion = true;
				} else if (buf.equals("<head ") || buf.equals("<head/")) {
					// This handles <head/> and the more standard style of
					// <head dir="ltr"> etc.
					// We need to switch to a different state here - waiting for
					// the tag to finish, then inserting the metadata.
					lookingForEndHead = true;
					flushInternal(bufferIndex);
				} else if (buf.equals("<head\n")) {
					// handle a new line just after the head - brutal, are we sure?
					// other options include just throwing a new head tag in here
					// and hoping that doesn't upset the buffer.
					lookingForEndHead = true;
					flushInternal(bufferIndex);
				} else { // Stream up to the next possible tag
					// The search starts at 1 so a leading '<' that did not match gets dropped. For
					// example, "ab<hea" flushes "ab" and keeps "<hea", leaving bufferIndex at 4.
					int labIndex = buf.indexOf("<", 1);
					if (labIndex < 0) { // Didn't find any '<' in the buffer, flush the lot
						flushInternal(bufferIndex);
					} else { // Flush the bytes up to the new tag; iterate again with the next tag in buffer
						flushInternal(labIndex);
					}
				}
			}
		}
	}

	@Override
	public void flush()
	throws IOException {
		flushInternal(bufferIndex);
		underlyingStream.flush();
	}

	@Override
	public void close()
	throws IOException {
		flush();
		super.close();
		underlyingStream.close();
	}

	/**
	 * Only called on a full window. Each int is narrowed to one byte and decoded with the default
	 * charset.
	 */
	private String genString(int[] buf) {
		byte[] bytes = new byte[buf.length];
		for (int i = 0; i < buf.length; i++) {
			bytes[i] = (byte)buf[i];
		}
		return new String(bytes).toLowerCase();
	}

	/**
	 * Writes the first num buffered bytes and shifts the rest to the front.
	 */
	private void flushInternal(int num)
	throws IOException {
		for (int i = 0; i < num; i++) {
			underlyingStream.write(myBuffer[i]);
		}
		// Remove the flushed chars from the buffer and update indexes
		for (int i = num; i < myBuffer.length; i++) {
			myBuffer[i - num] = myBuffer[i];
		}
		bufferIndex -= num;
	}

	private void writeMetadata()
	    throws IOException{
		byte[] toWrite = metaDataToWrite.getBytes();
		underlyingStream.write(toWrite);
		
	}
}
