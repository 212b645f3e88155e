package com.briretia.common.filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

// log message in case of BadPDF output

class ExternalProcessStandardOutputReaderThread
  extends Thread {

    /** The size of the block to read from the stream, and write to the
     * file */
    static final int blockSize = 4096;

    /** The file which receives the output */
    File output;
	File input;
	
    /** The stream to read from the standard output of the external process */
    InputStream toReadFrom;
    /** Stream to log to */
    PrintStream log;
	String url;

    /** Buffer for reads and writes */
    byte[] buffer;
	
	/** string for identifying bad output from pdf */
	String error_string = "Error: May not be a PDF file";
	/** Accumulates everything read from the process */
	StringBuffer sb = new StringBuffer();
	String tmp = "";

    ExternalProcessStandardOutputReaderThread(File output, File input, InputStream toReadFrom,
					      PrintStream log,String url) {
	this.output = output;
	this.input = input;
	this.toReadFrom = toReadFrom;
	this.log = log;
	this.url = url;
	buffer = new byte[blockSize];
    }

    public void run() {
	try {
	    FileOutputStream fos = new FileOutputStream(output);
	    int bytesRead;

	    bytesRead = toReadFrom.read(buffer, 0, blockSize);
	    while (bytesRead >= 0) {
		fos.write(buffer, 0, bytesRead);
		String tmp = new String (buffer,0,bytesRead);
		sb.append(tmp);
		bytesRead = toReadFrom.read(buffer, 0, blockSize);
	    }
	    
	    fos.close();
	    
		// convert bytes to a string and check
		tmp = sb.toString();

		if(tmp.contains(error_string))  {
			output.delete();
			input.delete();
			if (url != null){
			// give warning 
			log.println("Bad PDF output, original URL was "+url);	
			}
			else	{
			// give warning 
			log.println("Bad PDF output, deleted input file: "+input);	
			}
		}
	} catch (Exception ex) {
	    log.println("ExternalProcessStandardOutputReader: "+ex);
	}
    }
}
