package com.briretia.common.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * IsolatedFilterProcess is the main class for any incarnation of the
 * briretia-filter.jar. Launching this class in conjunction with the RemoteFilterMethod class
 * will create a stand-alone filter process that is capable of remote method calls. This has
 * advantages in the event that the remote filtering process fails - it will no longer affect
 * the invoking gatherer process.
 * </p>
 * <p>
 * Note that this process uses socket communications (ObjectInputStream/ObjectOutputStream)
 * 
 */
public class IsolatedFilterProcess extends Thread {

  // ------------------ Data Members --------------------------------------
    
  protected int port;
  protected ServerSocket isolated_filter_socket;
  // time formatter
  private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");
  // filter provider
  protected PublishorFilterProvider provider = null;
  // debug flag
  protected boolean debug = false;

    
  // ------------------ Constructors --------------------------------------
    
  /**
   * <p>
   * Constructs the IsolatedFilterProcess that listens on the specified port for
   * remote method calls. Will create a stand-alone process that all 
   * RemoteFilterMethod instances will connect to when communicating with a 
   * filter process.
   * </p>
   * @param port - Port on which this process should listen for connections.
   * @param collection - Collection the filter provider works for.
   */	
  public IsolatedFilterProcess(int port, String collection) {
    super("IsolatedFilterProcess");
    this.port = port;

    try {
      System.out.println("Isolated Filter: Creating PublishorFilterProvider ...");
      provider = new PublishorFilterProvider(System.out, collection);
      System.out.println("Isolated Filter: Starting server socket on port " + port);
      isolated_filter_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); 
      System.out.println("Isolated Filter: Listening on port " + port);
      start();
      join();
    }catch (Exception excep) {
      System.out.println("Isolated Filter: Exception " + excep);
      System.exit(0);
    }
  }
    
    
  // ----------------- Thread -----------------------------------------
    
    
  /**
   * Entry point for this process. Constructs a new FilterConnection
   * each time a new connection is made to <code>isolated_filter_socket</code>.
   */	
  @Override
  public void run() {
        
    try {
      while(true) {
        // hand each client request to a new FilterConnection
        Socket client_socket = isolated_filter_socket.accept();
        if (debug)
          System.out.println("Isolated Filter: Connection from: " + client_socket.getInetAddress());
        new FilterConnection(client_socket, provider);
      }
    }catch (IOException ioe) {
      String stamp = tf.format(new Date());
      System.out.println("Isolated Filter: Exception while listening: " + ioe + " [" + stamp + "]");
    }finally {
      if (isolated_filter_socket != null) {
        try {
          isolated_filter_socket.close();
        }catch (IOException ioe) {
        }
      }		
    }
  } // end run()
  	

  // ---------------------------- Main methods -----------------------------
    
  /**
   * <p>
   * Main entry point for the isolated process. Creates an IsolatedFilterProcess instance
   * listening on the port given by <code>-port N</code> (3000 by default), filtering for the
   * collection given by <code>-collection C</code>.
   * </p>
   * @param argv command line arguments for the isolated filter process.
   */	
  public static void main(String argv[]) throws Exception {
    int port = 3000;
    String collection = "Collection";
    for (int i = 0; i + 1 < argv.length; i += 2) {
      if (argv[i].equals("-port")) {
        port = Integer.parseInt(argv[i + 1]);
      } else if (argv[i].equals("-collection")) {
        collection = argv[i + 1];
      }
    }
    new IsolatedFilterProcess(port, collection);
  }

} // end IsolatedFilterProcess
