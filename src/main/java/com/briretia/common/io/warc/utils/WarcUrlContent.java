/*
 * Looks up one URL in a saved WARC index, relocated onto the given WARC file and cache base, and
 * writes the matching record's content to standard output as raw bytes.
 */
package com.briretia.common.io.warc.utils;

import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.content.WarcContentHandler;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class WarcUrlContent {
  public static void main( String[] args ) {
    int n = args.length;
    
    if ( n < 4 ) {
      System.out.println("Incorrect parameters, usage:"+
                         " java -jar WarcURLContent.jar index_file warc_file cacheBase URL");
    } else {
      try {
        WarcIndex index = WarcIndexBase.restoreRelocate(args[0], args[1], args[2]);

        index.openIndex();

        String encoded = args[3];
        
        try {
          String[] parts = args[3].split(":", 2);
          
          if ( parts.length == 2 ) {
            encoded = new URI(parts[0], parts[1], null).toString();
          } else {
            System.out.println("No uri scheme found, using original string: " + args[3]);
          }
        } catch (URISyntaxException use) {
          System.out.println("uri syntax exception: "+use);
        }
        
        WarcEntry iEntry = index.getEntry(encoded);
        if (iEntry == null) {
          System.out.println("Record not found: "+args[3]);
        } else {
          WarcContentHandler handler = iEntry.getContentHandler();        
          byte[] content  = handler.getContent();

          // Writes the bytes with no charset conversion.
          System.out.write(content, 0, content.length);
        }

        index.closeIndex();
      } catch( IOException ioe )  {
        System.out.println("IO exception");
        ioe.printStackTrace();
      } catch( ClassNotFoundException cnf ) {
        System.err.println("Class not found exception");
        cnf.printStackTrace();
      }
      
      
    }
  }
}
