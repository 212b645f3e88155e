/*
 * Builds an index over the records of one or more WARC files, either as a command-line tool or as
 * a reusable object. startIndex creates a disk-backed cache and the index over it, and
 * indexWarcFile opens each WARC file with the configured buffers and adds its records to that
 * shared index. finishIndex then opens the index to log its size and closes it to save it. The
 * calls must come in that order, because only startIndex sets the index field. A single
 * ProgressReporter is handed to every file and logs counts and rates.
 */
package com.briretia.common.io.warc.utils;

import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcFile;
import com.briretia.common.io.warc.WarcProgressCallbackBase;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class WarcIndexBuilder {

  public static final Logger log = 
    Logger.getLogger("com.briretia.common");
  private ProgressReporter reporter;
  
  private WarcIndex index;
  private ObjectCache cache;
  private String indexFileBase;
  private String cacheFileBase;
  private int maxCacheSize;
  private int bufSize;
  private int bufNum;

  
  public WarcIndexBuilder( String indexFileBase, String cacheFileBase,
                           int maxCacheSize, int bufSize, int bufNum ) {
    this.indexFileBase = indexFileBase;
    this.cacheFileBase = cacheFileBase;
    this.maxCacheSize = maxCacheSize;
    this.bufSize = bufSize;
    this.bufNum = bufNum;
    reporter = new ProgressReporter();
  }
  
  /**
   * Progress callback that turns the running totals it receives into per-interval rates.
   * accumCount and intervalStart carry state from one update to the next, and rateMin and rateMax
   * collect the extremes for close to log.
   */
  class ProgressReporter extends WarcProgressCallbackBase {
    
    private long start = 0;
    private long intervalStart = 0;
    private int accumCount = 0;
    private long rateMax = 0;
    /**
     * Starts at Long.MAX_VALUE so that the first update always lowers it. If update is never
     * called, close logs this value as the minimum and 0 as the maximum.
     */
    private long rateMin = Long.MAX_VALUE;

    @Override
    public boolean open() {
      start = (new Date()).getTime();
      intervalStart = start;
      accumCount = 0;
      
      return true;
    }

    @Override
    public boolean close() {
      long processingTime=(new Date()).getTime()-start;

      long average = 0;
      
      Long[] stats = new Long[2];
      stats[0] = new Long(accumCount);
      stats[1] = new Long(processingTime);
      log.log(Level.INFO,
              "{0,number} records processed in {1,number} milliseconds", 
              stats);
      
      log.log(Level.INFO,"Processing rates");
      log.log(Level.INFO,"  Max: {0,number} records/second",
              rateMax);
      log.log(Level.INFO,"  Min: {0,number} records/second",
              rateMin);      
      // Guards against division by zero when close follows open within the same millisecond.
      // Example: 200000 records in 40000 ms gives 1000 * 200000 / 40000 = 5000 records/second.
      if ( processingTime > 0 )
        average = 1000 * accumCount / processingTime;
      log.log(Level.INFO,"  Ave: {0,number} records/second",
              average);
      
      return true;
    }

    @Override
    public boolean update(long position, int count, String message) {
      
      long now = (new Date()).getTime();
      long interval = now - intervalStart;
      // count is a running total, so subtracting the previous total gives the records handled
      // since the last call.
      long intervalCount = count - accumCount;
      long rate = 0;
      
      if ( interval > 0 )
        rate = 1000 * intervalCount / interval;
      
      Long[] stats = new Long[3];
      
      stats[0] = new Long(count);
      stats[1] = new Long(position);
      stats[2] = new Long(rate);
      
      log.log(Level.INFO, "Processed {0,number} records " + 
              "(warc offset {1,number}) rate={2,number} records/second",
              stats);
      
      if ( rate < rateMin )
        rateMin = rate;
      if ( rate > rateMax )
        rateMax = rate;
    
      // Storing the new total and time makes the next call measure only the interval that follows.
      accumCount = count;
      intervalStart = now;

      return true;
    }
    
    public int getAccumCount() {
      return accumCount;
    }
  }
  
  public boolean startIndex() {
    boolean ok = false;
    
    log.log(Level.INFO, "Creating Warc file index {0}", indexFileBase);
    
    cache = new DiskCache(cacheFileBase, maxCacheSize, true );
    
    index = new WarcIndexLookup( cache, new File(indexFileBase),
                                 WarcConstants.CompressionType.contentonly);
    
    ok = true;
    return ok;
  }
  
  public boolean indexWarcFile( String warcFile ) {
    boolean ok = false;
    
    try {
      WarcFile wf = new WarcFile(warcFile);
      wf.setBuffers( bufSize, bufNum );
      wf.openWarcFile();
      log.log(Level.INFO,"Indexing warc file file {0}", warcFile);
      wf.buildIndex(this.index, 0, 100000, reporter);
      wf.closeWarcFile();
      ok = true;
    } catch (IOException ioe) {
      // Any failure to open, index or close a file becomes a false return, and closeWarcFile is
      // then skipped for that file.
      log.log(Level.SEVERE, "I/O error indexing warc file: {0}", ioe.toString());
    }
    
    return ok;
  }

  public boolean finishIndex() {
    boolean ok = false;
    
    try {
      // The index is opened here only so its size can be logged before closeIndex saves it.
      index.openIndex();
      
      log.log(Level.INFO, "Total number of entries in index={0, number}",
              index.size() );
      log.log(Level.INFO, "Saving index as {0}", indexFileBase);
      index.closeIndex();
      ok = true;
    } catch( FileNotFoundException fnf ) {
      log.log(Level.SEVERE, "index file disappeared: {0}", fnf.toString());
    } catch( IOException ioe ) {
      log.log(Level.SEVERE, "I/O error on index file: {0}", ioe.toString());
    }
    
    return ok;
  }
  
  public int getIndexCount() {
    return reporter.getAccumCount();
  }
  
  public int getIndexSize() {
    return index.size();
  }
  
  public static void main( String[] args ) {
    int n = args.length;
    String msg = "unknown";
    
    // Six arguments is the minimum: five settings followed by at least one WARC file.
    if ( n < 6 ) {
      System.out.println("WarcIndexBuilder: incorrect parameters, usage:"+
                         " java -jar WarcIndexBuilder index_filebase" +
                         " cache_filebase max_cache_size bufSize bufNum" + 
                         " warcFile1 [warcFile2 ...]");
    } else {
      try {
        // msg names the argument about to be parsed, so the error message says which value was
        // bad.
        msg = "max cache size";
        int maxCacheSize = Integer.parseInt(args[2]);

        msg = "buffer size";
        int bufSize = Integer.parseInt(args[3]);
        
        msg = "buffer number";
        int bufNum = Integer.parseInt(args[4]);
        

        LogManager logMan = LogManager.getLogManager();
        logMan.checkAccess();
        // reset removes the handlers from every logger, including the root logger, so each record
        // is printed once, by the console handler added below.
        logMan.reset();        
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        WarcIndexBuilder.log.setLevel(Level.INFO);
        WarcIndexBuilder.log.addHandler(console);
        
        WarcIndexBuilder builder = new WarcIndexBuilder(args[0], args[1],
                                                        maxCacheSize, 
                                                        bufSize, bufNum);
        
        builder.startIndex();
        // Files are indexed in argument order. A failure on one file is logged, and the loop goes
        // on to the next.
        for( int i=5; i<n; i++ ) {        
          builder.indexWarcFile(args[i]);
        }
        builder.finishIndex();
        
      } catch( NumberFormatException nfe ) {
        System.out.println("invalid parameter, " + msg + " : "+ nfe);
      }
    }
  }
}
