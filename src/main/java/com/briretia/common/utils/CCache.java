/*
 * Wraps a native, disk-backed store of MD5 digest keys behind the ObjectCache interface, reaching
 * C++ code through JNI methods from the ccache-jni library loaded when the class initialises.
 * setUp must run first: it initialises the native cache on a disk file and creates the MD5
 * digester. contains, put, size and isEmpty then pass byte[] keys and queries to native code,
 * checkpoint writes the cache to disk, close shuts it down, and restore reloads a checkpoint from
 * a file. Native int status codes are turned into booleans here, and a failed initialisation or
 * checkpoint ends the JVM. main is a standalone driver that digests each line of a URL file and
 * stores digests not seen before.
 */
package com.briretia.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

//-----------------------------------------------------------------------------
// CCache - A wrapper class around a native cache of MD5 keys which is backed
// by a file on disk and accessed through a JNI interface.
//-----------------------------------------------------------------------------

public final class CCache extends ObjectCache
{    
    //-------------------------------------------------------------------------
    // Class variables
    //-------------------------------------------------------------------------  
 
    // Convenience object we use for making MD5 key signatures
    protected MessageDigest message_digest = null;     
   
    // Debugging ----------------------------------------------------------------
    
    // Turn on some basic debugging
    private boolean debug  = false;    
    
    //-------------------------------------------------------------------------
    // Cache Interface
    //-------------------------------------------------------------------------
            
    // Load the JNI shared library
    static 
    {
        // Runs once, when the class is initialised; if the library cannot be found on
        // java.library.path, loadLibrary throws UnsatisfiedLinkError and no CCache can be created.
        System.loadLibrary("ccache-jni");
    }

    /**
     * The Java methods below read these int results as status codes: 1 means success for
     * initialise, restore and checkpoint, a non-zero contains_key result means present, and an
     * empty_cache result of 0 means the cache holds entries.
     */
    native int  initialise_cache       (String disk_filename, int max_cache_size, int version);
    native int  restore_cache_from_checkpoint (String disk_filename, int version);
    native int  checkpoint_cache       ();
    native int  close_cache            ();
    native int  contains_key           (byte[] md5);
    native void  put_md5                (byte[] md5, Object value);
    native int  empty_cache            ();
    native int  cache_size             ();
    native void print_md5              (byte[] md5);
  
    //-------------------------------------------------------------------------
    // setUp() - Initialises the native cache using the given disk file.
    // Exits the JVM if the cache can't be initialised.
    //-------------------------------------------------------------------------
    
    @Override
    public void setUp(String cache_name, int initial_capacity,
                       int max_cache_size, String disk_filename,
		       boolean store_values)
    {
        // Call the JNI interface to the actual C++ cache set-up code
        System.out.println("CCache: Setting up "+cache_name+" using disk file: "+disk_filename+" and max_size: "+max_cache_size);
	
    	// The last argument is a version number; this call and restore both pass 0.
    	int return_code = initialise_cache(disk_filename, max_cache_size, 0);                
      	
	// Any status other than 1 counts as failure, and the process exits with status 1 instead of
	// running on without a native cache.
	if (return_code != 1)
	{    	    
	    System.out.println("CCache: Error initialising cache ...");
	    System.exit(1);
	}
	
	// Recorded so the no-argument restore() can reload from the same file later.
	this.fileName = disk_filename;
	
	// Created after the native cache is up; main uses it to hash each URL.
	setDigest(); // Initialise message digest	
    }

    //-------------------------------------------------------------------------
    // setDigest()
    //-------------------------------------------------------------------------
    
    private void setDigest()
    {
    	try
        {
            message_digest = MessageDigest.getInstance("md5");
        }    
        catch (NoSuchAlgorithmException nsae)
        {
            // On failure the exception is only printed and message_digest stays null.
            System.out.println(nsae);
        }        	
    }
    
    //-------------------------------------------------------------------------
    // checkpoint() Checkpoint the cache to disk.
    //-------------------------------------------------------------------------    
    
    @Override
    public synchronized void checkpoint(File object_file)
    {
        // Timestamps are printed around the native call so the checkpoint duration shows in the
        // output; the native call takes no file name.
        Date current_time = new Date();
	System.out.println("CCache: Checkpoint called at: "+current_time); 
	
	int return_code = checkpoint_cache();	
	
	current_time = new Date();    
	System.out.println("CCache: Checkpoint completed at: "+current_time);	
	
	// The completion message prints before the status is checked, so a failed checkpoint still
	// reports a completion time and then exits with status 1.
	if (return_code != 1)
	{    	    
	    System.out.println("CCache: Error checkpointing cache ...");
	    System.exit(1);
	}
    }
    
    //-------------------------------------------------------------------------
    // close() Shutdown the actual cache - flush and close any files.  
    //-------------------------------------------------------------------------    
    
    @Override
    public synchronized void close()
    {
        Date current_time = new Date();
	System.out.println("CCache: Close called at: "+current_time); 
	
	// The native status result is not examined, so both timestamps are always printed.
	close_cache();	
	
	current_time = new Date();    
	System.out.println("CCache: Close completed at: "+current_time);	
    }    
  
    @Override
    public synchronized boolean contains(Object object)
    {
    	// Keys must be byte arrays, such as a 16-byte MD5 digest; any other type throws
    	// ClassCastException at this cast.
    	byte[] key = (byte[]) object; 
	
        boolean present = false;
	
	// A native result of 0 means absent; any other value is read as present.
	if (contains_key(key) != 0) present = true;
	
	return present;
    }    
    
    @Override
    public Set<Object> entrySet()
    {
    	return null;
    }

    @Override
    public synchronized Object get(Object key)
    {    
    	return null;
    }

    @Override
    public boolean isEmpty()
    {
    	boolean empty = true;
	
	// A 0 result from empty_cache means the cache has entries; any other value is reported as
	// empty.
	if (empty_cache() == 0) empty = false;
	
	return empty;
    }
    
    //-------------------------------------------------------------------------
    // printArray() - Prints a 16 byte MD5 digest
    //-------------------------------------------------------------------------    

    private void printArray(byte[] array)
    {
        // Bytes print as signed decimals, since Java bytes run from -128 to 127, so a leading 0x9F
        // byte prints as -97; index 15, the last byte of a 16-byte digest, closes the bracket and
        // ends the line.
        System.out.print("[");
        
	    for (int i=0; i < array.length; i++)
	    {
	        if (i == 15)
		{ 
		    System.out.print(array[i]+"]\n"); 
		}	     
		else
		{ 
		    System.out.print(array[i]+","); 
		}		
	    }     
    }
        
    //-------------------------------------------------------------------------
    // put() - Only the key is stored, the value is ignored
    //-------------------------------------------------------------------------        
    
    @Override
    public synchronized void put(Object key, Object value)
    {
    	// The value handed to native code is always null, so the cache records only which digests
    	// have been seen.
    	byte[] md5 = (byte[]) key; 
	
	put_md5(md5, null);
    }    
    
    @Override
    public synchronized Object remove(Object key)
    {
    	return null;
    }    
    
    //-------------------------------------------------------------------------
    // Restore the named cache CCache from a checkpoint on disk
    //-------------------------------------------------------------------------     

    @Override
    public boolean restore()
    {
        // Reuses the file name stored by setUp.
        return restore(fileName);
    }
    
    //-------------------------------------------------------------------------
    // Restore the named cache CCache from a checkpoint on disk
    //-------------------------------------------------------------------------    
    
    @Override
    public boolean restore(String filename)
    {
        boolean restored = false;
	
	// Passes version 0, as setUp does; a native status of 1 means the checkpoint was loaded,
	// anything else returns false.
	int return_code = restore_cache_from_checkpoint(filename, 0);                
    	
	if (return_code == 1) restored = true;
	    
	return restored;
    }
    
    @Override
    public int size()
    {
    	return cache_size();
    }
    
    @Override
    public String toString()
    {
    	return "CCache ...";
    }
    
    @Override
    public Collection<Object> values()
    {
    	return null;
    }
 
    // Prints a status line
    public void status() 
    {
        System.out.println("CCache: Status");
    }
    
    //-------------------------------------------------------------------------
    // main()
    //-------------------------------------------------------------------------
    
    public static void main(String[] args)
    {
    	CCache  ccache          = null;
    	String  address         = "";
    	int     max_size        = 0;
        	
        
	// Expects max size, disk file and URL file in that order; with fewer than three arguments it
	// prints usage and exits with status 1.
	if (args.length < 3) 
	{
	    System.out.println("Usage: CCache <max-size> <disk-file> <url-file>");
	  	    
	    System.exit(1);
	}
	
	try
	{
	    // A non-numeric max size throws NumberFormatException, which the catch below reports with
	    // a stack trace.
	    max_size = Integer.parseInt(args[0]);			        
	    		    
	    ccache = new CCache();	    
	    
	    // Set up cache
	    ccache.setUp("Cache1", 100000, max_size, args[1], false);
	    
	    byte[] key = null;	
    	
	    BufferedReader br = new BufferedReader(new FileReader(args[2]));

	    int    url_count   = 0;
	    int    store_count = 0;	
	    long   start_time  = System.currentTimeMillis();

	    while (br.ready()) 
	    { 	    
	    	url_count++;
		
    	    	address = br.readLine();
		
		// Each line is encoded with the platform default charset and hashed to a 16-byte key;
		// digest() also resets the digester, so no state carries over from earlier lines.
		key = ccache.message_digest.digest(address.getBytes());		
		
	    	// debug is a private field initialised to false and not set anywhere in main, so this
	    	// block is skipped unless that value is changed.
	    	if (ccache.debug) 
		{ 
		    System.out.println(address); 	 
		    ccache.printArray(key);
		    ccache.print_md5(key);
		    
		    System.out.print("\n");		    		    
		}
		
	        if (!ccache.contains(key)) 
		{
		    ccache.put(key, "");
		    
		    store_count++;		    
		} 
		else
		{		
		    System.out.println("Already present: "+address);		    
		}
	    }
	    
	    br.close();
	    
	    // Checkpoint cache to disk
    	    ccache.checkpoint(null);	    	  

	    // Integer division truncates to whole seconds, so 2999 ms reports 2.
	    long elapsed_time = ((System.currentTimeMillis()-start_time)/1000);
	    
	    System.out.println("URLs Processed: "+url_count+
	                   " URLs Stored: "+store_count+
			   " Elapsed Time (sec): "+elapsed_time);			   
	    System.out.println
	           ("CCache Final Size: "+ccache.size());
		   
	    ccache.close();	   		
    	}
	catch (Exception e)
	{
	    // Any exception, such as a missing URL file, is printed here and main returns without
	    // closing the cache.
	    e.printStackTrace();
	}        
    }
}
