/*
 * Converts one WARC file into a mirror store directory, doing all the work in the constructor. It
 * parses the help, input and output options with commons-cli and sets up a MirrorStore whose
 * caches are dummies and whose writers discard output, except for one log4j writer. For each
 * record it detects the charset from the HTML bytes and decodes the text. It then splits the text
 * at the first blank line into header and body, picks out the Content-Type, and stores the result
 * under the record id taken as a URL. A parse error, the help option, or a missing input or output
 * prints usage and exits.
 */
package com.briretia.common.io.warc.utils;

import com.briretia.common.Encoding;
import com.briretia.common.io.MirrorStore;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcFile;
import com.briretia.common.utils.DummyObjectCache;
import com.briretia.common.utils.Log4JPrintWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;

public class WarcToMirror {

  private static Logger logger = Logger.getLogger(WarcToMirror.class);

  /**
   * Set in a field initializer, so the options exist before the constructor body parses them or
   * prints them in the usage text.
   */
  protected Options options = makeOptions();
  protected CommandLine line;

  public WarcToMirror(String[] args) {
    try {
      line = new GnuParser().parse(this.options, args);      
    } catch (ParseException e) {
      // System.exit does not return, so line is non-null for the rest of the constructor.
      displayUsageMessageAndExit();
    }
    
    if (line.hasOption("help")) {
      displayUsageMessageAndExit();
    }
    
    if ( line.hasOption("input")  && line.hasOption("output") ) {
      try {
        WarcFile wf=new WarcFile( line.getOptionValue("input") );
        wf.openWarcFile();
        
        // One null-output writer fills all four writer parameters, so everything written to them
        // is discarded.
        PrintWriter dummyPrintWriter = new PrintWriter(new NullOutputStream());
        MirrorStore ms = new MirrorStore();
        ms.setUp(
            line.getOptionValue("output"), "", new DummyObjectCache(), 
            new DummyObjectCache(), new DummyObjectCache(),
            new Log4JPrintWriter(logger),
            dummyPrintWriter, dummyPrintWriter, dummyPrintWriter,
            dummyPrintWriter, 0, 0);
        
        for( WarcEntry entry = wf.readEntry();
             entry != null;
             entry = wf.readEntry() ) {
          // new URL below throws MalformedURLException, an IOException, for a record id that is
          // not a URL. The catch sits outside the loop, so that stops every remaining record.
          String url = entry.getRecordId();
          byte[] byteContent = entry.getContent();

          // Detection reads its own stream over the byte array, so the reader below still starts
          // at the first byte.
          String encoding = Encoding.findEncodingFromHtml(new BufferedInputStream(new ByteArrayInputStream(byteContent)));
          BufferedReader reader = 
            new BufferedReader(new InputStreamReader(new ByteArrayInputStream(byteContent), encoding));
          
          
          Boolean foundContentStart = false;
          StringBuffer header = new StringBuffer();
          StringBuffer content = new StringBuffer();
          
          String contentType = "";
          
          // Inside this loop, line is the text line and shadows the CommandLine field of the same
          // name.
          for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (foundContentStart) {
              content.append(line+"\n");
            } else {
              // The first empty or whitespace-only line ends the header and is itself dropped. For
              // "HTTP/1.1 200 OK", "Content-Type: text/html", "", "<html>", the header gets two
              // lines, contentType becomes "text/html", and the body is "<html>\n".
              if (line.matches("\\s*")) {
                foundContentStart = true;
              } else {
                header.append(line+"\n");
                
                // The match is case-sensitive and needs exactly one space after the colon. A
                // "content-type:" line stays in the header but leaves contentType empty.
                if (line.startsWith("Content-Type: ")) {
                  contentType = line.substring("Content-Type: ".length());
                }
              }
            }
          }
          
          ms.storeContent(new URL(url), content.toString(), 
              "<DOCHDR>\n"+header.toString()+"</DOCHDR>\n", contentType);
        }
      } catch( IOException e ) {
        e.printStackTrace();
      } 
    } else {
      displayUsageMessageAndExit();
    }
  }
      
  
  private void displayUsageMessageAndExit() {
    HelpFormatter formatter = new HelpFormatter();

    System.out.println("WarcToMirror");
    formatter.printHelp("java -cp briretia-common.jar WarcToMirror [options]",
                        options);

    System.exit(1);
  }

  public Options makeOptions() {
    Options myOptions = new Options();

    myOptions.addOption(new Option("help", "Print this message"));
    myOptions.addOption(new Option("input", true,  "The input warc file"));
    myOptions.addOption(new Option("output", true,  "The directory to create a mirror store within"));

    return( myOptions );
  }

  private void execute() {
  }

  private void cleanup() {
  }

  public static void main(String[] args) {
    WarcToMirror warcToMirror = new WarcToMirror(args);
    warcToMirror.execute();
    warcToMirror.cleanup();
  }

}
