/*
 * Base for Java filters. filterFile turns a file into a stream-filter call: it reads an optional
 * .fun.xmd side file as extra metadata and copies an optional .fun.txt side file to the start of
 * the output, deleting each one after use. Subclasses supply only the four-argument filterStream,
 * and the two-argument overload calls it with a zero timestamp and null metadata.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * <p>Abstract utility class for filters written in Java</p>
 */
public abstract class AbstractJavaFilter implements IJavaFilter {
	
	protected PrintStream log;
	
	public abstract boolean filterStream(InputStream input, OutputStream output, long lastModified, String extraMetadata) throws Exception;

	/**
	 * Creates a new instance of {@link AbstractJavaFilter}
	 * @param log PrintStream to log messages to
	 */
    public AbstractJavaFilter(PrintStream log) {
		this.log = log;
	}
    
    /**
     * <p>Filters a file</p>
     * {@inheritDoc}
     */
    public boolean filterFile(File input, File output)
  	  throws Exception
  	{
    	boolean ret = false;
    	log.print("Filtering: " + input.getAbsolutePath() + " with " + this.getClass().toString() + " ... ");

    	FileInputStream fis = new FileInputStream(input);
    	FileOutputStream fos = new FileOutputStream(output);
        
    	//extra metadata
    	String extraMetadata = "";
    	// The .fun.xmd text is read before filtering so it can be passed as extraMetadata. If the
    	// file cannot be deleted afterwards, only a warning is logged.
    	File funxmd = new File(input.getAbsolutePath() + ".fun.xmd");
    	if (funxmd.exists()) {
            extraMetadata = writeFileToString(funxmd);
            if (!funxmd.delete())
                log.println("WARNING: Unable to delete "+ funxmd.getAbsolutePath());
        }
    	
        // document header
        File funtxt = new File(input.getAbsolutePath() + ".fun.txt");
        // The header goes into fos before filterStream runs, so the filtered content follows it in
        // the output file.
        if (funtxt.exists()) {
            writeFileToStream(funtxt, fos);
            if (!funtxt.delete())
                log.println("WARNING: Unable to delete "+ funtxt.getAbsolutePath());
        }
        
    	// Both streams are closed even when filterStream throws. The boolean result is logged as
    	// Success or Failed.
    	try {
    		ret = filterStream(fis, fos,input.lastModified(),extraMetadata);
    		if (ret) {
    			log.println("Success");
    		} else {
    			log.println("Failed");
    		}
    	} finally {
    		fis.close();
    		fos.close();
    	}
    	return ret;
  	}
    
    public boolean filterStream(InputStream input, OutputStream output)
 	    throws Exception {
    	// No file is involved here, so lastModified is 0 and extraMetadata is null. By contrast,
    	// filterFile passes an empty string when there is no .fun.xmd.
    	return filterStream(input,output,0,null);
    }
    
    
    protected void writeFileToStream(File content, OutputStream out)
        throws Exception {
        byte[] buffer = new byte[4096];
        FileInputStream fis = new FileInputStream(content);
        int bytesRead = fis.read(buffer);
        while (bytesRead >= 0) {
            out.write(buffer,0,bytesRead);
            bytesRead = fis.read(buffer);
        }
        fis.close();
    }
    
    protected String writeFileToString(File file) throws IOException {
        if (!file.exists())
            return null; 
        // The buffer is sized to the file length, and reads repeat until it is full. The bytes are
        // decoded with the platform default charset.
        byte[] buffer = new byte[(int)file.length()];
        FileInputStream fis = new FileInputStream(file);
        int bytesRead = 0;
        while (bytesRead < buffer.length){
            bytesRead += fis.read(buffer,bytesRead,buffer.length-bytesRead);
        }
        fis.close();
        return new String(buffer);
    }

}
