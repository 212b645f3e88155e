package com.briretia.common.filter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Parent abstract class for classes which want to
 * implement the filterFile and filterStream interface.  
 * It provides a common interface for converting the
 * various extensions into the types (for the methods).
 * 
 */

public abstract class AbstractFilterProvider implements IFilterProvider {
	
	protected PrintStream log;
	
	/**
	 * Used as a set of known extensions; only containsKey is consulted. Keys are lower-case with a
	 * leading dot, matching what determineDocumentType produces.
	 */
	protected HashMap<String,Object> recognisedExtensions;
	
	public AbstractFilterProvider(PrintStream log, String collection) {
		this.recognisedExtensions = new HashMap<String,Object>();
		this.log = log;
		
		recognisedExtensions.put(".doc",null);
		recognisedExtensions.put(".docx",null);
		recognisedExtensions.put(".xls",null);
		recognisedExtensions.put(".ppt",null);
		recognisedExtensions.put(".pdf",null);
		recognisedExtensions.put(".rtf",null);
		recognisedExtensions.put(".dot",null);
		recognisedExtensions.put(".txt",null);
		recognisedExtensions.put(".html",null);
		recognisedExtensions.put(".htm",null);
	}
	
	
	/** 
	 * Deduces the document type of an input path from its extension.
	 * For unrecognised extensions of readable local files, the start
	 * of the content is checked for an html tag.
	 */
	public String determineDocumentType(String inputPathOrURL) 
		throws Exception
	{
        // Compound suffixes are checked before the last-dot split, which would otherwise reduce
        // "a.fun.txt" to ".txt" and "a.fun.xmd" to ".xmd".
        if (inputPathOrURL.endsWith(".pan.txt")) return ".pan.txt";
        if (inputPathOrURL.endsWith(".fun.txt")) return ".fun.txt";
        if (inputPathOrURL.endsWith(".fun.xmd")) return ".fun.xmd";
	    
	    // Takes the last dot anywhere in the string, so a path like "a/b.c/d" yields ".c/d". That
	    // fails the pattern below and returns "badExtension".
	    int index = inputPathOrURL.lastIndexOf(".");
		if (index < 0) {
			return "noExtension";
		}
		String possibleExtension = inputPathOrURL.substring(index);
		// Only letters and digits may follow the dot. A path ending in "." still passes and yields
		// the type ".".
		if (!possibleExtension.matches("^\\.[A-Za-z0-9]*$")) {
			return "badExtension";
		}
		// Lower-cased so that ".PDF" matches ".pdf".
		String ext = possibleExtension.toLowerCase();
		
		if (!recognisedExtensions.containsKey(ext)) {
			// check content for <html>
			try {
			    File f = new File(inputPathOrURL);
	            // Only readable, non-empty local files are sniffed. A URL normally is not a
	            // readable file, so its extension is returned unchanged.
	            if (f.canRead() && f.length() > 0) {
			        // Only the first 4096 characters are examined for an html tag.
			        char[] buffer = new char[4096];
			        FileReader fr = new FileReader(f);
			        int num = fr.read(buffer, 0, buffer.length);
			        fr.close();
			        
	                String head = new String(buffer, 0, num);
	                // (?is) makes the match case-insensitive and lets "." cross newlines, so
	                // "<HTML>" on any line of the head counts. A tag with attributes, such as
	                // "<html lang=...>", does not match.
	                if (head.matches("(?is).*<html>.*")) {
			            ext = ".html";
			        }
			    }
			} catch (Exception ex) {}
		} 
		// Unrecognised extensions are returned lower-cased rather than mapped to a generic type.
		return ext;
	}
	
	// ------------------ Abstract methods --------------------------------//
	
	// Interface does not allow combining two classes, so we have to exclude
	// the abstract from this an implement in the subclasses
	
	abstract public String getOutputDocumentTypeForInputDocumentType(String documentType);
	
	abstract public boolean filterFile(File input, File output, String documentType)
			throws Exception;

	public abstract boolean filterStream(InputStream input, OutputStream output, String documentType)
			throws Exception;
	
	abstract public boolean filterFile(File input, File output, String documentType, String url) 
		throws Exception;
	
	abstract public boolean filterStream(InputStream input, OutputStream output, String documentType, String url) 
		throws Exception;
	
	//-------------------- Shared Methods ---------------------------------//
	
	/**
	 * Ensures that the input exists
	 * @param input Input File
	 * @param output Output File
	 * @param documentType Document Type of input file
	 * @return true if valid input (otherwise a note will be logged to indicate that the file is skipped)
	 */
	protected boolean checkForValidInputToFilterFile(File input, File output, String documentType) {
		// The methods using this have to perform their own check of getOutputDocForType(documentType)
		// because they will throw different exceptions depending.

		if (!input.exists()) {
			log.println("Skipping file as it doesn't exist: " + input.getAbsolutePath());
			// A missing input is logged and reported as false rather than thrown.
			return false;
		}
		return true;
	}
	
	// TODO Fix URL case/add a URL case
	
	/**
	 * Simply outputs the input stream to the same
	 * output stream.  While this is not very useful
	 * in some cases, in other cases (such as 
	 * the NullProvider etc) it is of some use.
	 * (And is a useful template for other filters
	 * perhaps)
	 */
	protected void copyContentBetweenStreams(InputStream from,
			OutputStream to) throws IOException {
		// 100 KiB chunks are used, so large inputs are never held in memory whole.
		byte[] buffer = new byte[100*1024];
		int numRead = from.read(buffer,0,buffer.length);
		// relies on -1 = EOF
		while (numRead != -1) {
			// Writes only the numRead bytes actually read, never the whole buffer.
			to.write(buffer,0,numRead);
			numRead = from.read(buffer,0,buffer.length);
		}
	}
	
	public String readAllFromStream(InputStream instr, String charSet) throws IOException
    {
	    InputStreamReader ir = new InputStreamReader(instr, charSet);
	    // available() serves only as an initial capacity hint; the loop grows the buffer as
	    // needed.
	    StringBuffer sb = new StringBuffer(instr.available());
	    
	    // Reads one character at a time until end of stream. The reader is not closed, so instr
	    // stays open for the caller.
	    int charRead = ir.read();
	    while (charRead != -1) {
	        sb.append((char)charRead);
	        charRead = ir.read();
	    }
	    return sb.toString();
    }
    public String readAllUTF8FromStream(InputStream instr) throws IOException
	{
	    return readAllFromStream(instr, "UTF-8");
	}
	
}
