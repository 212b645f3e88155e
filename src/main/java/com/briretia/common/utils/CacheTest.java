/*
 * Benchmarks an ObjectCache implementation chosen at run time by loading the URLs from a file into
 * it and reporting time and heap use. main turns dash options into boolean fields, then reads the
 * cache class name, maximum size and input file. setUp creates the shared MD5 digester, places a
 * checkpoint file in the temporary directory and instantiates the cache by reflection, then either
 * sets it up or restores it. processInput stores each URL as a plain or digested String, a
 * CompactString or a raw digest array, calling processInterval every 10000 lines for statistics
 * and optional checkpoints. probeCache and printFinalStats follow, sharing counters kept in
 * instance fields, and the cache is closed last.
 */
package com.briretia.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

//-----------------------------------------------------------------------------
// CacheTest.java - Simple class to read a file of URLs and store a key 
// composed of the MD5 signature of the URL in the cache
//-----------------------------------------------------------------------------

public class CacheTest
{
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------
  
    public static final String VERSION        = "8.1.0.1"; 
  
    /**
     * Created by setUp and used by processInput and the signature helpers, so setUp must run
     * before any input is processed.
     */
    protected static MessageDigest message_digest = null;	   
    
    // Timestamp format
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");    
        
    // Size of a megabyte - use for reporting statistics
    protected static final int MB = 1048576;
    /**
     * Divisor for turning checkpoint file sizes into kilobytes by integer division, so 5000 bytes
     * becomes 4.
     */
    protected static final int K  = 1024;
  
    // Name and checkpoint file for disk cache
    protected String disk_filename = "";
    /**
     * Set by setUp to cache_test.dat under java.io.tmpdir; its canonical path becomes
     * disk_filename, the file handed to the cache.
     */
    protected File checkpoint_file = null;    

    /**
     * Source of the heap figures sampled in processInterval and printFinalStats.
     */
    Runtime runtime = Runtime.getRuntime();
    
    // Keys we use for testing the cache
    Vector<Object> sample_keys = new Vector<Object>();
    
    // The cache we are going to test
    ObjectCache cache = null;
  
    // Command line parameters
    Date  start;
  
    /**
     * Mode flags set by main before setUp. In processInput, compact takes precedence over
     * use_bytes, which takes precedence over plain strings; use_md5 only changes the compact and
     * string forms, because the byte form is always a digest.
     */
    boolean use_md5       =    false; 
    boolean use_map       =    false; 
    boolean use_bytes     =	   false;
    /**
     * checkpoint writes a checkpoint at every interval and at the end of input; restore makes
     * setUp load the cache from disk_filename instead of setting it up.
     */
    boolean checkpoint    =	   false;  
    boolean compact       =	   false;
    boolean verbose       =	   false;
    boolean probe         =    false;
    boolean restore       =    false;
  
    // Statistics we collect    
    long   	start_time            =	 0;
    /**
     * num_processed counts input lines while num_stored mirrors cache.size() after each line, so
     * duplicates count as processed but not as stored.
     */
    int	      	num_processed         =	 0;
    int	 	    num_stored            = 0;
    /**
     * Both hold bytes when sampled, but printStats divides them to megabytes in place, so each is
     * resampled before it is printed again.
     */
    long 	    total_memory          = 0;
    long 	    memory_used           = 0;
    /**
     * Kept in bytes until printFinalStats converts it to megabytes.
     */
    long  	    peak_memory_usage     = 0;
    /**
     * Only the final checkpoint in processInput sets this; the sizes from interval checkpoints are
     * discarded.
     */
    long        checkpoint_size       = 0;
    /**
     * Heap in use after the final GC divided by entries stored; stays 0 if nothing was stored.
     */
    long        bytes_per_element     = 0;
    
    //-------------------------------------------------------------------------
    // Class methods
    //-------------------------------------------------------------------------
    
    public static void Version()
    {
	System.out.println("Cache Test: Version: "+VERSION);	    
    }
    
    /**
     * Also called for incorrect usage, and in every case exits with status 0.
     */
    public static void Help()
    {
        CacheTest.Version();
	
	System.out.println("Usage: CacheTest [Options] ... <cache-type> <max-cache-size> <input-file>");
	System.out.println("\nOptions:");
	System.out.println("\n  -version  Display version and exit");
	System.out.println("  -help     Display help and exit");
	System.out.println("  -verbose  More verbose output (slower)");
	System.out.println("  -md5      Store MD5 string digest of input");
	System.out.println("  -bytes    Store MD5 byte array digest");
	System.out.println("  -map      Store a full key -> value mapping");
	System.out.println("  -compact  Use compact string representation");	
	System.out.println("  -check    Checkpoint to /tmp/cache-test.dat");	
	System.out.println("  -probe    Probe cache for sample URLs at end");		
	System.out.println("  -restore  Restore from checkpoint /tmp/cache-test.dat");		
				           
	System.exit(0);
    }
    
    //-------------------------------------------------------------------------
    // Checkpoint the named cache to disk.  
    // Used to test the checkpointing feature of the cache.
    //-------------------------------------------------------------------------
    
    protected static long checkpointCache(ObjectCache cache, File check_file)
    {
        // Times only the cache's checkpoint call, then reads the size from check_file.
        long start_check_time = System.currentTimeMillis();
	long check_size       = 0;
  
	cache.checkpoint(check_file);	
		
	long check_time = (System.currentTimeMillis() - start_check_time);
	
	// File.length() gives 0 for a file that does not exist and that 0 is kept; otherwise the size
	// is cut to whole kilobytes, so 2047 bytes reports 1.
	check_size =  check_file.length();
  
	if (check_size > 0) check_size = check_size/K;
  
	System.out.println("# Checkpoint (ms): "+check_time+" Size (k): "+check_size);
	
	return check_size;
    }    
    
    //-------------------------------------------------------------------------
    // getCompactSignature()
    //-------------------------------------------------------------------------
      
    protected CompactString getCompactSignature(String url) 
    {
        // Digest the url
        byte[] hash = message_digest.digest(url.getBytes());
	
	// Create a new compact string with the given bytes
	return new CompactString(hash);	
    }
    
    //-------------------------------------------------------------------------
    // getSignature()
    //-------------------------------------------------------------------------    
    
    protected String getSignature(String url) 
    {
        // Digest the url
        byte[] hash = message_digest.digest(url.getBytes());
	
	// Create a new string with the given bytes
	return new String(hash);	
    }
    
    //-------------------------------------------------------------------------
    // processInput
    //
    // Read the URLs contained in the file specified by 'input_file' and
    // add them to the cache.
    //-------------------------------------------------------------------------
    
    protected void processInput(String input_file) throws Exception
    {
        // Reads the input one line at a time, each line being one URL, while the reader reports
        // data ready.
        BufferedReader br   = new BufferedReader(new FileReader(input_file));
	
        int    interval     = 10000;
	
	String url = "";
	String key = "";
	String value = "";
	
	CompactString c_key   = null;
	CompactString c_value = null;
	
	// One shared instance serves as the value for every key when -map is not given, so set-style
	// storage creates no value object per entry.
	EmptyObject empty  = new EmptyObject();
	
	boolean already_present = false;
	
	// These are the keys we actually call contains() on, so save them
	// away for use in any later cache probing test.
	Object current_key = null;

	// The clock starts after setUp, so the total time in printFinalStats covers loading and
	// probing but not the creation of the cache.
	start_time = System.currentTimeMillis();
	
	start = new Date();
	
	// Read input file and process URLs
	while ((br.ready())) 
	{ 
    	    url = br.readLine();
	    
	    num_processed++;
	    
	    already_present = false;
			    
	    // Compact keys are CompactString objects holding either the 16-byte MD5 digest or, without
	    // -md5, the URL's US-ASCII bytes.
	    if (compact)  
	    {
       	        // Store as a compact string representation 		
            	if (use_md5)
		{ 
		    c_key = getCompactSignature(url); 
	   	} 			
	    	else
		{ 
		    c_key = new CompactString(url); 
		}
	    
	    	// current_key keeps whichever key form was used, so probe samples have the same type
	    	// as the keys the cache was filled with.
	    	current_key = c_key;
	    
	    	if (use_map) c_value = new CompactString(url);
		
        	// Lookup before insert means a URL already in the cache is not put again and its
        	// stored value stays as it was.
        	if (!cache.contains(c_key)) 
		{		    
		    if (use_map)
		    {
		        cache.put(c_key, c_value);
		    }
		    else
		    {
			cache.put(c_key, empty);			
		    }
		} 
		else
      		    already_present = true;		    			    
   	    } 
	    else if (use_bytes) 
	    {
		// Raw digest arrays are the key form CCache takes, since its contains and put cast keys to
		// byte[]; the other branches hand it String or CompactString keys, which make that cast
		// throw ClassCastException.
		byte[] raw = message_digest.digest(url.getBytes());
		
		current_key = raw;
		
		// With -map the value is the URL itself; otherwise the shared empty object is stored.
		if (use_map) value = url;
						
        	if (!cache.contains(raw)) 
		{
		    if (use_map)
		    {
            	        cache.put(raw, value);
		    }
		    else
		    {
			cache.put(raw, empty);
		    }
        	} 
		else
                    already_present = true;
	    } 
	    else 
	    {
        	// With -md5 the key is a String built from the digest bytes; otherwise it is the URL
        	// unchanged.
        	if (use_md5)
		{
		    key = getSignature(url);
		} 
		else 
		{
		    key = url;
		}
		
		current_key = key;
		
		if (use_map) value = url;
		
        	if (!cache.contains(key)) 
		{			    
        	    if (use_map) 
		    {
        	        cache.put(key, value);		      
		    } 
		    else 
		    {
            	        cache.put(key, empty);			
        	    }
		} 
		else
              	    already_present = true;
	    }

	    // Duplicates are reported only in verbose mode.
	    if (already_present) if (verbose) System.out.println("Present: "+url);
	    
	    url  = null;
	    
            // Refreshed on every line so each interval prints the current count.
            num_stored = cache.size();                       
	    
	    if ((num_processed%interval) == 0)
	    {
		processInterval();
		// The kept key is the one from the line that completed the interval.
		if (probe) sample_keys.addElement(current_key);
	    }
	}
    	
	br.close();
	
	// Final checkpoint of cache
	if (checkpoint) checkpoint_size = checkpointCache(cache, checkpoint_file);        
    }
    
    //-------------------------------------------------------------------------
    // probeCache
    //
    // Probe the cache using the sample keys saved while storing the URLs.
    //-------------------------------------------------------------------------
    
    protected void probeCache()
    {
        // Replays each kept key through contains() and times the whole pass as one figure.
        Enumeration<Object> e = sample_keys.elements();
	
	Object key = null;
	
	int key_count    = 0;
	int found_count  = 0;
	
	System.out.println("# Probing Cache ...");
	
	long probe_start_time = System.currentTimeMillis();
        
	while (e.hasMoreElements()) 
	{ 
	     key = e.nextElement();
	     key_count++;
		
             if (cache.contains(key)) found_count++;
	    
	} 
	
	long total_probe_time = (System.currentTimeMillis() - probe_start_time);	
	
	System.out.println("# Probe Time (ms): "+total_probe_time+
	                   " Keys: "+key_count+" Found: "+found_count);
			   	
    }
    
    //-------------------------------------------------------------------------
    // processInterval()
    //-------------------------------------------------------------------------
    
    protected void processInterval()
    {
    	// With -check a checkpoint is also written at every interval, and its size result is
    	// dropped.
    	if (checkpoint) checkpointCache(cache, checkpoint_file);  						   
	
	total_memory  = runtime.totalMemory();
	// Heap in use is total minus free, in bytes; the peak is updated before printStats turns both
	// figures into megabytes.
	memory_used   = (total_memory - runtime.freeMemory());
	
	if (memory_used > peak_memory_usage)  peak_memory_usage = memory_used;	
	
	printStats();	  
    }
    
    //-------------------------------------------------------------------------
    // printStats()
    //-------------------------------------------------------------------------
    
    protected void printStats()
    {
    	// Converts in place, so afterwards both fields hold megabytes: 52428800 bytes becomes 50.
    	total_memory  /= MB;
	memory_used   /= MB;
	
	Date now = new Date();
	
	// The columns follow the header printed in setUp: time, stored, used MB, total MB, processed.
	String stamp = tf.format(now);
	
	System.out.println(stamp+" "+num_stored+" "+memory_used+
	                   " "+total_memory+" "+num_processed);	
    }
    
    //-------------------------------------------------------------------------
    // printFinalStats()
    //-------------------------------------------------------------------------
    
    protected void printFinalStats()
    {
	// The final count is read from the cache after any probing.
	num_stored = cache.size();
       	
        long total_time = (System.currentTimeMillis() - start_time);

	// Converted to megabytes in place before it is printed.
	peak_memory_usage /= MB;

        // Show final stats before forcing gc                
        System.out.println("# Processed: "+num_processed+
                           " Stored: "+num_stored+
                           " Peak Memory Used (MB): "+peak_memory_usage+
                           " Total Time (ms): "+total_time);                           
        
        // Instrument the size of the cache by forcing GC and getting
        // the final memory afterwards
        long start_gc_time = System.currentTimeMillis();
	
        // Ask the JVM to gc any temporary objects
        runtime.gc();

        // gc() is only a request to the JVM, so this time and the memory figures after it vary
        // between runs.
        long gc_time = (System.currentTimeMillis() - start_gc_time);

        total_memory  = runtime.totalMemory();
	memory_used   = (total_memory - runtime.freeMemory());
	
	// Skipping the division when nothing is stored avoids dividing by zero; the byte count is
	// used, so 41943040 bytes over 1000000 entries gives 41, before printStats turns memory_used
	// into megabytes for the last line.
	if (num_stored > 0) 
	    bytes_per_element = (memory_used/num_stored);
	
        printStats();
        
        System.out.println("# Final GC Time (ms): "+gc_time+
                           " Total Memory Used (MB): "+memory_used+
                           " Bytes Per Element: "+bytes_per_element+
                           " Checkpoint File Size (k): "+checkpoint_size);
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
            // The exception is only printed, leaving message_digest null.
            System.out.println(nsae);
        }    
    }
    
    protected void setUp(String cache_type, int initial_capacity,
                         int max_capacity,  String input_file)
    {
        // The digester is created first, whatever the cache type, because processInput needs it.
        setDigest();
        
	String tmp_dir      = System.getProperty("java.io.tmpdir");
	String separator    = System.getProperty("file.separator");
	
	// The same file is both the cache's disk file and the file measured by checkpointCache.
	checkpoint_file = new File(tmp_dir+separator+"cache_test.dat");
	
	try
	{
	    // If the canonical path cannot be resolved, disk_filename keeps its initial value and that
	    // is what the cache receives.
	    disk_filename = checkpoint_file.getCanonicalPath();      	
	}
	catch (IOException excep)
	{
	    System.out.println(excep);
	}
	
        // Instantiate and initialise our cache test object
        try
        {
            // cache_type is a fully qualified name built in main; the class needs an accessible
            // no-argument constructor and must be an ObjectCache, or the catch below ends the run.
            cache = (ObjectCache) Class.forName(cache_type).newInstance();
	    
	    // With -restore the cache is loaded from disk_filename and the cache's own setUp is not
	    // called, so the capacity settings from the command line are not passed to it.
	    if (restore)
		cache.restore(disk_filename);
	    else
                cache.setUp(cache_type, initial_capacity, max_capacity,
	                    disk_filename, true);
	    
        }
        catch (Exception excep)
        {
            System.out.println("CacheTest: Cache: "+excep);
            excep.printStackTrace();
            // Any failure to create or prepare the cache, including an unknown class, ends the
            // process with status 1.
            System.exit(1);
        }

        // Print out some information
        System.out.println("# Cache Type: "+cache_type+
                           " MD5: "+use_md5+
                           " Mapping: "+use_map+
			   " Compact: "+compact+
			   " Use_Bytes: "+use_bytes+
                           " Checkpoint: "+checkpoint+
                           " Input: "+input_file);
        // Header for the columns printStats writes.
        System.out.println("# Timestamp Num-Stored "+
	                       "Memory-Used (MB) Total-Memory (MB) Num-Processed");        
    }
    
    //-------------------------------------------------------------------------
    // main()
    //-------------------------------------------------------------------------
    
    public static void main(String[] args)
    {
        CacheTest cache_test = new CacheTest();
    
        //---------------------------------------------------------------------
        // Command line arguments
        //---------------------------------------------------------------------
        
        int initial_capacity = 10000;
        // Fallback used when the max size argument is not an integer.
        int max_capacity     = 75000000;
        String cache_type    = "";
        String input_file    = "";
	String max_size      = "";
	
        // Parse the leading option arguments
        int i   = 0;
	
	String arg = "";
	
        // Options are read only while arguments start with a dash; unrecognised dash arguments are
        // skipped silently, and parsing stops at the first positional argument.
        while (i < args.length && args[i].startsWith("-")) 
	{
	    arg = args[i++];
	    
            if (arg.equals("-version"))
	    {
		Version();
		
		// Version only prints, so the exit happens here.
		System.exit(0);
	    }	
            else if (arg.equals("-help"))
                Help();
            else if (arg.equals("-verbose"))
		cache_test.verbose = true;		
	    else if (arg.equals("-md5"))
		cache_test.use_md5 = true;		
            else if (arg.equals("-map"))
                cache_test.use_map = true;		
            else if (arg.equals("-compact"))
                cache_test.compact = true;	    
	    else if (arg.equals("-check"))
	        cache_test.checkpoint = true;
	    else if (arg.equals("-probe"))
	        cache_test.probe = true;		
	    else if (arg.equals("-bytes"))
	        cache_test.use_bytes = true;
	    else if (arg.equals("-restore"))
	        cache_test.restore = true;
	}
	
        // Three positional arguments must follow the options
        if (args.length - i < 3)
        {
            // Help exits the JVM, so execution only passes this point with all three positional
            // values set.
            System.out.println("Incorrect Usage - see help message below\n");
            CacheTest.Help();
        }
	else
	{
            // Only a simple class name is accepted, resolved in this package; for example "CCache"
            // becomes com.briretia.common.utils.CCache.
            cache_type = "com.briretia.common.utils."+args[i++];
	    max_size   = args[i++];
	    input_file = args[i];
	}	

	try
	{	    
	    // A non-numeric size falls back to 75000000 below; only a parsed value is echoed.
	    max_capacity = Integer.parseInt(max_size);	
	    
	    System.out.println("CacheTest: Max Cache Size: "+max_capacity);
	}
	catch (NumberFormatException nfe)
	{
	    max_capacity = 75000000;
	}
	
	// setUp must run before processInput, since it creates both the digester and the cache.
	cache_test.setUp(cache_type, initial_capacity, max_capacity, input_file);
        
        try
        {
            // An exception while loading is printed and the run still goes on to probing, final
            // statistics and close.
            cache_test.processInput(input_file);
        }
        catch (Exception excep)
        {
            System.out.println("CacheTest: Main: "+excep);
            excep.printStackTrace();
        }
	
	if (cache_test.probe) cache_test.probeCache();	

        cache_test.printFinalStats();
	
	cache_test.cache.size();
	// Closed last, after the final statistics have read its size.
	cache_test.cache.close();
    }
}
