package com.briretia.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * File  is a class that provides helpful functions regarding java.io.File.
 */
public class File {
	/**
	 * Deletion is depth-first so each directory is empty before it is deleted. The first failure
	 * throws and leaves the tree partly deleted.
	 */
	public static void recursiveDelete(java.io.File f) {
		if (f.isDirectory()) {
			for (java.io.File subdir : f.listFiles()) {
				recursiveDelete(subdir);
			}
			// Checked only when assertions are enabled with -ea.
			assert (f.listFiles().length == 0);
		}
		
		boolean deleted = f.delete();		
		if (!deleted) {
			throw new RuntimeException("File " + f.getAbsolutePath() + " could not be deleted");
		}		
	}
	
	/**
	 * Returns files only, never directories. A non-directory argument returns a list holding just
	 * itself.
	 */
	public static ArrayList<java.io.File> getAllSubfiles(java.io.File f) {
		ArrayList<java.io.File> resultSubfiles = new ArrayList<java.io.File>();
		if (f.isDirectory()) {
			for (java.io.File subdir : f.listFiles()) {
				resultSubfiles.addAll(getAllSubfiles(subdir));
			}			
		} else {
			resultSubfiles.add(f);
		}
		
		return resultSubfiles;
	}
	
	/**
	 * Writes a given String to a file, overwriting the current file.
	 * @param filename
	 * @param content
	 */
	public static void writeToFile(String filename, String content) {
        try {
			// FileWriter uses the platform default charset and truncates any existing file.
			FileWriter writer = new FileWriter(new java.io.File(filename));
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Appends to the end of a given file.
	 * @param filename
	 * @param content
	 */
	public static void appendToFile(String filename, String content) {
        try {
        	// true opens in append mode; a missing file is created.
        	FileWriter writer = new FileWriter(new java.io.File(filename), true);

			writer.write(content);
			writer.flush();
			writer.close();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String readEntireFile(java.io.File fileinstance) throws Exception{
        BufferedReader br = new BufferedReader(new FileReader(fileinstance));
        StringBuffer sb = new StringBuffer();
        // Line terminators are normalised to "\n", and one is added after the last line even if
        // the file had none.
        String line=br.readLine();
        while(line!=null){
        	sb.append(line+"\n");
        	line=br.readLine();
        }
        br.close();
        return sb.toString();
	}
	
	
	public static boolean isZipped(java.io.File f) {
	    String fileName = f.getName();
	    // Only a case-sensitive ".gz" suffix counts.
	    return fileName.endsWith(".gz");
	}
	
	/**
	 * Close an input stream if not null
	 * @throws IOException 
	 */
	public static void safeClose(final InputStream is) throws IOException {
		// A null stream is ignored.
		if (is != null) {
			is.close();
		}
	}
	
	/**
	 * Close an output stream if not null
	 * @throws IOException 
	 */
	public static void safeClose(final OutputStream os) throws IOException {
		if (os != null) {
			// Flushes before closing so buffered bytes are written.
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Close a reader if not null
	 * @throws IOException 
	 */
	public static void safeClose(final Reader r) throws IOException {
		if (r != null) {
			r.close();
		}
	}
	
	/**
	 * Close and flush a writer if not null
	 * @throws IOException 
	 */
	public static void safeClose(final Writer w) throws IOException {
		// A null writer is ignored; otherwise buffered output is flushed before close.
		if (w != null) {
			w.flush();
			w.close();
		}
	}
}
