package com.briretia.common.filter;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * IsolatedPublishorFilterProvider is a filter provider
 * that will run all filtering activities in a stand-alone process. It will
 * monitor the running status of this process and restart it when necessary.
 * A filter call that fails to connect to the process will be retried. This is to
 * be used to sandbox filters that are prone to failure and affect the
 * performance of the main filter instance.
 * </p>
 * <p>
 * The requirements for this class to operate properly are the same as what
 * is required for the PublishorFilterProvider, with the following additions
 * </p>
 * <dl>
 *    <dt>briretia-filter.jar</dt>
 *    <dd>
 *       This jar contains the IsolatedFilterProcess class and all 
 *       classes required for filtering. It must be located in $SEARCH_HOME/bin.
 *    </dd>
 *    <dt>RemoteFilterMethod.class</dt>
 *    <dd>
 *       The RemoteFilterMethod class must be located in CLASSPATH. The methods
 *       in this class are sent to remote process for execution. A result is send
 *       back to the originating process and this result becomes the result of 
 *       the method.
 *    </dd>
 * </dl>
 * <h2>Notes:</h2>
 * <ul>
 *    <li>
 *       The isolated process must be shut down properly via 
 *       a shutdownhook or we will be left with zombie
 *       processes on the system.
 *    </li>
 * </ul>
 *
 */
public class IsolatedPublishorFilterProvider extends AbstractFilterProvider implements IFilterProvider {

  // ------------------ Data Members --------------------------------------
    
  protected Hashtable<String, String> supported_types;
  protected static final int MAX_RETRIES = 10;
  private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");
  protected static String sep = System.getProperty("file.separator");
    
  protected String filter_jar_path = "";
  protected String search_home = "";
  protected String java_binary = "";
  // timeout for socket reads (3 minutes by default)
  private int socket_timeout = 180000;  

  // handle to new process
  private Process isolated_process = null;
  // flag to check if process exists
  private boolean process_active = false;
  // port for communication with process
  protected int isolated_port = 3000;

  protected String collection = "";
	
  private boolean debug = false;
    
    
  // ------------------ Constructors --------------------------------------
    
    
  /**
   * Construct an IsolatedPublishorFilterProvider instance.
   *
   * @param log print stream for writing messages about the operation of the
   * filter.
   * @param collectionName name of collection for which this filter is
   * operating.
   */
  public IsolatedPublishorFilterProvider(PrintStream log, String collectionName) {
    super(log, collectionName);

    //Attach shutdown hook
    shutdownHook shutdownHook = new shutdownHook();
    Runtime.getRuntime().addShutdownHook(shutdownHook);

    // Set up table of supported types
    supported_types = new Hashtable<String, String>();
    
    // MS Office Stuff
    supported_types.put(".doc", "");
    supported_types.put(".dot", "");
    supported_types.put(".ppt", "");
    supported_types.put(".xls", "");
    // RTF
    supported_types.put(".rtf", "");
    // OOXML Stuff
    supported_types.put(".docx", "");

    // get java location and jar path
    search_home = System.getenv("SEARCH_HOME");

    if (search_home == null) {
      System.out.println("IsolatedProvider: SEARCH_HOME environment variable not set.");
      System.exit(1);
    }
    
    java_binary = getJavaBinary(search_home);
    System.out.println("IsolatedProvider: Java Location: " + java_binary);
    filter_jar_path = search_home +  sep + "bin" + sep + "briretia-filter.jar";
    // set port for this collection
    if (collectionName != null && !collectionName.equals("com.briretia.filecopy")) {
      setIsolatedPort(collectionName);
      this.collection = collectionName;
    }      
  }

  // ---------------------------- Integration Interface
  public String getOutputDocumentTypeForInputDocumentType(String documentType) {
    // docx output is OOXML fragment
    if (".docx".equals(documentType)) {
      return ".xmsw";
    }
    
    // Return .html when the type could be handled
    if (supported_types.get(documentType) != null) {
      return ".html";
    } else {
      return null;
    }
  }
  
  // ----------------------- Implement IFilterProvider-----------------------
    
  /**
   * <p>
   * Open a client connection to the isolated process and call the filtering method.
   * </p>
   * @param input - input file.
   * @param output - output file.
   * @param documentType - the extension of the calling document.
   * @return true if filter succeeded, false otherwise.
   * @throw Exception 
   */	
  public boolean filterFile(File input, File output, String documentType) throws Exception {
        
    if (!process_active) {
      startIsolatedProcess();
    }
        
    // Form a RemoteFilterMethod and put it in the object out stream.
    RemoteFilterMethod rfm = new RemoteFilterMethod(input, output, documentType);
    // Remote method invocation
    boolean return_code = remoteMethodCall(rfm, isolated_port);
	        
    return return_code;        
  }
    
    
  /**
   * <p>
   * Write the input stream to a temporary file, filter it via the isolated
   * process and copy the result to the output stream.
   * </p>
   * @param input - input stream.
   * @param output - output stream.
   * @param documentType - the extension of the calling document.
   * @return true if filter succeeded, false otherwise.
   * @throw Exception 
   */
  public boolean filterStream(InputStream input, OutputStream output, String documentType) throws Exception {
        
    File intmp = File.createTempFile("externalfilter", "in");
    File outtmp = File.createTempFile("externalfilter", "out");
        
    FileOutputStream fout = new FileOutputStream(intmp);
    copyContentBetweenStreams(input, fout);		
    fout.close();
    boolean ret = filterFile(intmp, outtmp, documentType);
		
    // check if output file exists and copy it to output stream
    if (ret && outtmp.exists() ) {
      FileInputStream fin = new FileInputStream(outtmp);
      copyContentBetweenStreams(fin, output);
      fin.close();
    }
		
    // cleanup temp files
    if (intmp.exists())
      intmp.delete();
    if (outtmp.exists())
      outtmp.delete();
		
    return ret;
  }
    
    
  /**
   * Delegates to filterFile(File,File,String); the url is ignored.
   */	
  public boolean filterFile(File input, File output, String documentType, String url) throws Exception {
    return filterFile(input, output, documentType);
  }
    
    
  /**
   * Delegates to filterStream(InputStream,OutputStream,String); the url is ignored.
   */		
  public boolean filterStream(InputStream input, OutputStream output, 
      String documentType, String url)
  throws Exception {
    return filterStream(input, output, documentType);
  }

  // ----------------------- Helper methods -----------------------------------
    
    
  /**
   * <p>
   * Retrieve the java binary from executables.cfg
   * </p>
   * @param search_home search home location
   * @return java binary location
   */	
  protected String getJavaBinary(String search_home) {
        
    String java_binary = "";
    String executables_cfg_path = "";

    Properties prop = null;
        
    executables_cfg_path = search_home +  sep + "conf" + sep + "executables.cfg";
    prop = loadPropertiesFile(executables_cfg_path);
    java_binary = prop.getProperty("java");
          
    search_home = search_home.replaceAll("\\\\", "\\\\\\\\");
    java_binary = java_binary.replaceAll("\\$SEARCH_HOME", search_home);

    return java_binary;
  }

  /**
   * <p>
   *  Loads key=value lines from a file, skipping lines starting with '#'.
   * </p>
   */
  private Properties loadPropertiesFile(String file) {

    Properties config = new Properties();
    String line, key, value;
    int i;
    BufferedReader in = null;

    try {

      in = new BufferedReader(new FileReader(file));
      while ((line = in.readLine()) != null) {
        if (line.startsWith("#")) continue;
        i = line.indexOf('=');
        if (i != -1) {
          key = line.substring(0, i).trim();
          value = line.substring(i+1).trim();
          config.put(key, value);
        }
      }
    } catch (IOException ioe) {
      System.out.println("IsolatedProvider: " + ioe);
      System.exit(1);
    } finally {
      try {
        if (in != null) {
          in.close();
          in = null;
        }
      } catch (Exception e) {}
    }


    return config;

  }

  
  /**
   * <p>
   * Set the isolated process port from collection.cfg, if specified there.
   * </p>
   * @param collection collection name
   */
  protected void setIsolatedPort(String collection) {
        
    String collection_cfg_path = "";
    Properties prop = new Properties();
    String specified_port = "";
    int port_number = -1;
        
    collection_cfg_path = search_home +  sep + "conf" + sep + collection + sep + "collection.cfg";
    try {
      prop.load(new FileInputStream(collection_cfg_path));
      specified_port = prop.getProperty("filter.isolated_port", "");
      if (!specified_port.equals("")) {
        port_number = Integer.parseInt(specified_port);
        isolated_port = port_number;
      }
    }catch (Exception e) {
      System.out.println("IsolatedProvider: " + e);
      System.out.println("IsolatedProvider: Will use default port: " + isolated_port);
    }
  }
    

  /**
   * <p>
   * Construct an ObjectOutputStream from a socket and write the provided
   * RemoteFilterMethod instance to it. Read a value from an ObjectInputStream
   * constructed on the same socket. Retry 10 times in the event of a socket
   * connection failure. If we succeed before then, break the retry loop.
   * </p>
   * <p>
   * If there are too many retry attempts, we will reboot the process.
   * If all retries fail, the JVM exits.
   * </p>
   *
   * @param rfm the method call to send to the remote process.
   * @param port the communication port for the process
   * @return the object read from the ObjectInputStream. This will be cast
   * to a Boolean.
   * @throws AbandonedFilterOperationException in the event of a
   * read timeout or an end of file from the socket.
   */
  protected boolean remoteMethodCall(RemoteFilterMethod rfm, int port)
  throws AbandonedFilterOperationException {

    boolean return_code = false;
    boolean connected = false;
    int num_retries = MAX_RETRIES;

    ObjectInputStream in = null;
    ObjectOutputStream out = null;
    Socket socket = null;

    /*
     * Open a connection to a port on localhost and write the 
     * RemoteFilterMethod instance to it. Read back the result
     * of this method execution and break the retry loop. If
     * an exception occurs, restart the remote process
     * when only 2 retries are left.
     */
    while (!connected && num_retries > 0) {
      try {
        socket = new Socket("127.0.0.1", port);		
        // set  a read timeout based on the socket_timeout class data member
        socket.setSoTimeout(socket_timeout);		
        connected = true;        
        out = new ObjectOutputStream(socket.getOutputStream());
        in = new ObjectInputStream(socket.getInputStream());        
        System.out.println("Filtering: " + rfm.getInput());
        out.writeObject(rfm);
        // The result will be read as an Object and cast to a boolean
        Boolean remote_return_code = (Boolean)in.readObject();
        return_code = remote_return_code;
        if (debug) {
          System.out.println("IsolatedProvider: Wrote: " + rfm + " [Return code: " + return_code + "]");
          if (num_retries < 5) {
            System.out.println("IsolatedProvider: Successful Retry: " + num_retries);
          }									
        }
      }catch (SocketTimeoutException time_excep) {				
        System.out.println("IsolatedProvider: Read timed out - shutting down remote process");
        stopIsolatedProcess();
        throw new AbandonedFilterOperationException("Socket Timeout");				
      }catch (EOFException eof_excep) {				
        System.out.println("IsolatedProvider: End of file from socket - shutting down remote process");				
        stopIsolatedProcess();
        throw new AbandonedFilterOperationException("End of file from socket");				
      }catch (Exception excep) {
        String stamp = tf.format(new Date());
        System.out.println("IsolatedProvider: Exception: " + excep + " [" + stamp + "]");
        try {
          Thread.sleep(1000);         
        }catch (InterruptedException in_excep) {}
        num_retries--;
        if (num_retries == 2) {
          stopIsolatedProcess();
          // The remote process may have shutdown itself at this point so we will check
          // if the remote process is active before booting it
          if (!process_active) {
            startIsolatedProcess();
            // The restart may have moved the process to another port.
            port = isolated_port;
          }
        }
      } finally {
        if (num_retries == 0) {

          System.out.println("IsolatedProvider: Tried "+ MAX_RETRIES +" retries to connect to filter process. Exiting ...");
          System.exit(1);
        } 
        try {
          if (out != null) {
            out.close();
            out = null;
          }
          if (in != null) {
            in.close();
            in = null;
          }
          if (socket != null) {
            socket.close();
            socket = null;
          }
        } catch (Exception e) {}
      }

    }
    return return_code;
  }


  
  /**
   * <p>
   * Start the filter process as an external stand-alone java process.
   * The command to execute is built from $SEARCH_HOME/conf/executables.cfg,
   * and the location of the briretia-filter.jar.
   * </p>
   */	
  private void startIsolatedProcess()
  {    
    validatePort();
    List<String> command = new ArrayList<String>();
        
    command.add(java_binary);
    command.add("-jar");
    command.add(filter_jar_path);
    command.add("-port");
    command.add(Integer.toString(isolated_port));
    if (!collection.equals("")) {
      command.add("-collection");
      command.add(collection);
    }
        
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.redirectErrorStream(true);
    try {
      isolated_process = builder.start();
      process_active = true;
      // The child's output is drained so that it never blocks on a full pipe.
      final InputStream child_output = isolated_process.getInputStream();
      Thread drain = new Thread("IsolatedProcessOutput") {
        @Override
        public void run() {
          try {
            child_output.transferTo(System.out);
          } catch (IOException ioe) {
          }
        }
      };
      drain.setDaemon(true);
      drain.start();
      Thread.sleep(2000);      
      try {
        // exitValue() throws while the process is still running
        int exit_value = isolated_process.exitValue();        
        System.out.println("IsolatedProvider: Isolated process failed to start. Exit value: " + exit_value);
        System.exit(1);
      }catch (IllegalThreadStateException its) {
        System.out.println("IsolatedProvider: Started isolated process on port: " + isolated_port);
      }
    }catch (Exception excep) {
      System.out.println("IsolatedProvider: " + excep);
    }		
  }

  /**
   * <p>
   * Terminate the isolated process.
   * <p>
   * <p>Called by shutdownHook.</p>
   */	   
  private void stopIsolatedProcess() {

    if (isolated_process != null ) {
      try {
        isolated_process.destroy();
        Thread.sleep(5000);
        process_active = false;
      }catch (Exception excep) {
        System.out.println("IsolatedProvider: Cleanup: " + excep);
      }
      System.out.println("IsolatedProvider: Shut down remote process");
    }
  }

  /**
   * <p>
   * Attempt to open a ServerSocket on isolated_port. Will
   * increment isolated_port by 10, up to 10 times, in
   * the event that the port is occupied.
   * </p>
   */
  private void validatePort() {

    boolean port_free = false;
    int num_retries = MAX_RETRIES;
    ServerSocket test_socket = null;

    while (!port_free && num_retries > 0) {
      try {
        test_socket = new ServerSocket(isolated_port);
        test_socket.close();
        port_free = true;
      } catch (IOException ex) {
        System.out.println("IsolatedProvider: Port " + isolated_port + " is occupied. Incrementing ...");
        num_retries--;
        isolated_port +=10;
      } finally {
        try {
          if (test_socket != null) {
            test_socket.close();
            test_socket = null;
          }
        } catch (Exception e) {}
      }
    }
  }
  

  // ------------------------- ShutdownHook -------------------------------

  /**
   * <p>
   * shutdownHook is a shutdown hook thread that stops the isolated
   * process when the JVM shuts down.
   * </p>
   */
  private class shutdownHook extends Thread {

    public void run() {
      stopIsolatedProcess();
    }
  } // end shutdownHook

  
} // end IsolatedPublishorFilterProvider
