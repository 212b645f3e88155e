package com.briretia.common.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;

class ExternalProcessStandardInputWriterThread
  extends Thread {

    /** The size of the block to read from the file, and write to the
     * stream */
    static final int blockSize = 4096;

    /** The file which provides the input */
    File input;
    /** The stream to write to the standard input of the external process */
    OutputStream toWriteTo;
    /** Stream to log to */
    PrintStream log;

    byte[] buffer;

    ExternalProcessStandardInputWriterThread(File input, OutputStream toWriteTo,
					     PrintStream log) {
	this.input = input;
	this.toWriteTo = toWriteTo;
	this.log = log;
	this.buffer = new byte[blockSize];
    }

    public void run() {
	try {
	    FileInputStream fis = new FileInputStream(input);
	    int bytesRead;

	    bytesRead = fis.read(buffer, 0, blockSize);
	    while (bytesRead >= 0) {
		toWriteTo.write(buffer, 0, bytesRead);
		bytesRead = fis.read(buffer, 0, blockSize);
	    }

	    fis.close();
	    // Signal end of input to the external process
	    toWriteTo.close();
	} catch (Exception ex) {
	    this.log.println("ExternalProcessStandardInputWriter: "+ex);
	}
    }
}
