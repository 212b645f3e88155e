package com.briretia.common.utils;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

//-----------------------------------------------------------------------------
// CompactWriter.java - Class which does the same as PrintWriter, but ensures
// that the file which has been written gets compressed as soon as either:
//
// 1. The caller calls close() on the CompactWriter
//
// 2. The caller has printed a certain number of lines
//
// The caller sets the base file name to which the PrintWriter writes
//
// Each file written has the base name to which "-n" has been appended, where
// n is an ascending number.
//-----------------------------------------------------------------------------

public class CompactWriter
{
    // This is the real work horse PrintWriter object to which we write
    private PrintWriter print_writer = null;
    
    // Real file we are writing to
    protected String original_filename  = "";
    /**
     * Always original_filename plus "-" plus file_counter, for example "log-0" and then "log-1".
     */
    protected String current_filename   = ""; 
    
    // Number of lines after which we compress the current file and 
    // carry on writing to another file
    protected int max_lines_per_file = 0;
    
    // Number of lines written to current file so far    
    protected int current_file_line_count = 0;
    
    // Counter to append to base filename which is used to create a 
    // unique name for each file we write    
    protected int file_counter    = 0;
    
    // Where logging goes
    protected PrintWriter log;
    
    //-------------------------------------------------------------------------
    // CompactWriter - Construct a new CompactWriter
    //
    // Parameters:
    //
    // filename            - Base filename of file we write to (a number gets
    //                       appended to this for each file)
    // max_lines_per_file  - Max lines written to a given file
    // log                 - Where logging goes
    //-------------------------------------------------------------------------
    
    public CompactWriter(String filename, int max_lines_per_file, PrintWriter log)
    throws FileNotFoundException
    {
    	original_filename  = filename;
	current_filename   = original_filename+"-"+file_counter;
	
	this.max_lines_per_file = max_lines_per_file;
	this.log                = log;
	
        // Throws FileNotFoundException if the first file cannot be created. Later files only log
        // such an error.
        this.print_writer  = new PrintWriter(current_filename);
    }
    
    //-------------------------------------------------------------------------
    // compressCurrentFile() - Method to compress the current file we are
    // writing to
    //-------------------------------------------------------------------------
    
    private void compressCurrentFile()
    {
        log.println("CompactWriter: Compressing: "+current_filename+" ...");

	// Compress the current file and log the outcome
        if (FileUtils.compressFile(current_filename) == true)
	{
	    log.println("CompactWriter: Compressed: "+current_filename);
	}
	else
	{
	    log.println("CompactWriter: Unable to compress: "+current_filename);
	}			
    }   
        
    //-------------------------------------------------------------------------
    // Methods matching those of PrintWriter
    //-------------------------------------------------------------------------    
    
    public void print(String input)
    {
        // print() does not count toward the line limit, so text from print() alone never causes a
        // rotation.
        print_writer.print(input);
    }
    
    /**
     * Rotation is checked before writing. With max_lines_per_file of 3, lines 1 to 3 go to "-0"
     * and line 4 opens "-1". A limit of 0 or below puts each line in its own file and leaves "-0"
     * empty.
     */
    public void println(String input)
    {
	// If the max number of lines has been written to the current file,
	// close it and compress it, and start again with a new file
        if (current_file_line_count >= max_lines_per_file)
	{
	    // The writer is closed before compressing so that all buffered lines reach the file first.
	    print_writer.close();
	    
	    compressCurrentFile();
	    
	    // Start using another file now ... 
	    file_counter++;
	    
	    // Set new filename to write to
	    current_filename = original_filename+"-"+file_counter;
	    
	    try
	    {
		print_writer = new PrintWriter(current_filename);
	    }
	    catch (FileNotFoundException excep)
	    {
	        // A failed open is only logged; println does not throw.
	        log.println("CompactWriter: Error: "+excep);
	    }
	    
	    current_file_line_count = 0;
	}
	
	// Write the required information to the current open file
        print_writer.println(input);            
	current_file_line_count++;
    }
    
    public void close()
    {
        // Closing flushes the last file before it is compressed. The last file is compressed even
        // when it holds fewer than max_lines_per_file lines.
        print_writer.close();
	
	compressCurrentFile();	
    }
}
