/*
 * Merges several WARC files into one new indexed WARC file, skipping records from later sources
 * whose target URI is already indexed. open creates the destination with a header block naming the
 * software, OS, Java version and operator, then builds a lookup index over a disk cache and opens
 * it. append copies each source in turn, and close shuts the destination file and then the index.
 * main drives these calls in that order from its arguments.
 */
package com.briretia.common.io.warc.utils;

import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcFile;
import com.briretia.common.io.warc.WarcRecordBlock;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WarcMerger {
  public static final Logger log = 
    Logger.getLogger("com.briretia.common");
  
  WarcFile dst;
  WarcIndex index;
  
  private void open ( String warcFileId,
                      String dstFile,
                      ObjectCache cache,
                      File indexFile) throws IOException {
    dst = new WarcFile(new File(dstFile), 2, WarcConstants.CompressionType.contentonly);
    WarcRecordBlock block = new WarcRecordBlock();

    Properties props = System.getProperties();

    block.addKeyValue("software","WarcArchiver");
    block.addKeyValue("os.name", props.getProperty("os.name"));
    block.addKeyValue("os.version", props.getProperty("os.version"));
    block.addKeyValue("java.version", props.getProperty("java.version"));
       
    Map<String,String> env = System.getenv();
    // Map.get returns null when USER is unset, and the operator value is then null.
    block.addKeyValue("operator", env.get("USER"));

    index = new WarcIndexLookup(cache,indexFile,WarcConstants.CompressionType.contentonly);
    dst.createIndexedWarcFile(index,warcFileId,block);
    index.openIndex();
  
  }
  
  private void close () throws IOException {
    dst.closeWarcFile();
    index.closeIndex();
  }
  
  private void append( String warcFileName,
                       boolean first)  throws IOException,
                                              InterruptedException {
    log.info("Appending " + warcFileName);
    WarcFile src = new WarcFile(warcFileName);
    src.openWarcFile();

    for( WarcEntry entry = src.readEntry();
         entry != null;
         entry = src.readEntry() ) {
      String url = entry.getField("WARC-Target-URI");   
      // Entries from the first source are added without any check, so a URI repeated within that
      // file is copied every time.
      if (first) {
        dst.addIndexedEntry(entry);
      } else {
        // Entries reach the index through its queue; a URL repeated in this source must be seen.
        index.flush();
        WarcEntry pre_existing_entry = index.getEntry(url);
        if (pre_existing_entry != null) {
          // The later record is dropped, and the copy already in the destination stays.
          System.out.println("Not adding duplicate entry: "+url);
        } else {
          dst.addIndexedEntry(entry);
        }
      }
    }
    dst.checkpoint();
    src.closeWarcFile();
  }
  
  public static void main( String[] args ) {
    // Setup logging
    WarcMerger.log.setLevel(Level.ALL);
    WarcMerger.log.addHandler(new ConsoleHandler());
    // true only for the first source; it is cleared after that source's append.
    boolean first = true;
    
    WarcMerger merger = new WarcMerger();
    if (args.length<6) {
      System.out.print(
         "Incorrect parameters, usage:"+
         " java -jar WarcMerger.jar destination_fileid ");
      System.out.println(
         " destination_wf "+
         "dst_index_file_base dst_cache_file_base "+
         "cache_max_size src1_wf src2_wf ...");
    } else {
      try {
        // args[3] is the cache file base and args[4] its maximum size. A non-numeric args[4] ends
        // up in the NumberFormatException handler below.
        ObjectCache cache = new DiskCache( args[3],
                                           Integer.parseInt(args[4]),
                                           true);

        merger.open(args[0], args[1], cache, new File(args[2]));   

        // Sources start at args[5]. Each one is fully appended and checkpointed before the next is
        // opened.
        for( int i=5; i<args.length; i++ ) {
          merger.append(args[i], first);
          first = false;
        }
        
        merger.close();
      } catch( IOException ioe ) {
        ioe.printStackTrace();
      } catch( InterruptedException ine ) {
        ine.printStackTrace();
      } catch( NumberFormatException nfe ) {
        System.out.println("Invalid cache size number\n");
      }
    }
  }
}
