/*
 * Serves one filter request per client socket on its own thread. The constructor sets up object
 * streams and starts the thread; run reads a single request object, asks the given
 * PublishorFilterProvider to filter its input file into its output file, and writes the boolean
 * result back. Deserialization accepts only the request class, File and String. The socket and
 * streams are closed after that one exchange, and an abandoned filter operation ends the whole
 * JVM.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A connection between FilterClient and FilterServer.
 *  The filter server reads data from the client, filters it, and
 *  writes it back to the client.
 */
public class FilterConnection extends Thread {

    private Socket client = null;     // Client connecting to the filter server

    private ObjectInputStream in = null;

    private ObjectOutputStream out = null;

    /**
     * Each connection has its own formatter, since SimpleDateFormat is not safe to share between
     * threads.
     */
    private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");

    private PublishorFilterProvider provider = null;

    protected boolean debug = false;


    public FilterConnection(Socket client_socket, PublishorFilterProvider provider) {
        super("FilterConnection");
        this.client = client_socket;
        this.provider = provider;

        try {

            // Set before the streams are built, so reading the client's stream header, and later
            // the request, gives up after 10 s.
            this.client.setSoTimeout(10000);    // Timeout of 10 sec

            // Only the request class, File and String can be resolved; any other class in the
            // stream raises InvalidClassException before an instance is created.
            this.in = new ObjectInputStream(this.client.getInputStream()) {
                protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(RemoteFilterMethod.class.getName())
                        && !name.equals(File.class.getName())
                        && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name, "Unexpected class in filter request");
                    }
                    return super.resolveClass(desc);
                }
            };

            // The input stream is built first, so the client has to send its object stream header
            // before this side writes its own.
            this.out = new ObjectOutputStream(this.client.getOutputStream());


        } catch (IOException ioe1) {

            String stamp = this.tf.format(new Date());
            System.out.println("FilterConnection: " + "Error getting socket streams: " +ioe1 + " [" + stamp + "]");

            try {
                this.client.close();
            } catch (IOException ioe2) {}
        }

        start();
    }

    public void run() {

        try {
            /*********************************************************************
             * 1. Communication between the client and the server
             ********************************************************************/
            // Read the object given from the client
            Object object = this.in.readObject();

            // A request holding another allowed type, such as a bare String, fails this cast and
            // is logged by the general handler below.
            RemoteFilterMethod rfm = (RemoteFilterMethod)object;

            if (this.debug) {
                System.out.println("FilterConnection: " + "Read data from: " + this.client.getInetAddress().getHostAddress());
                System.out.println("FilterConnection: " + "Input: " + rfm);
            }

            File input = rfm.getInput();
            File output = rfm.getOutput();
            String documentType = rfm.getdocumentType();

            // Filtering runs on this connection's thread, and the result is sent back as a Boolean
            // object.
            boolean filtered = this.provider.filterFile(input, output, documentType);

            // Write data to the client
            this.out.writeObject(new Boolean(filtered));

            if (this.debug) {
                System.out.println("FilterConnection: " + "Filtered: " + filtered);
            }

        } catch (AbandonedFilterOperationException abandoned_exception) {

            // If we get here, we are running in Isolated JVM mode

            String stamp = this.tf.format(new Date());
            System.out.println("FilterConnection: " + abandoned_exception +  " [" + stamp + "]");
            System.out.println("FilterConnection: " + "Shutting down this isolated process ...");

            // Exit status 1 stops the whole process, not just this connection.
            System.exit(1);

        } catch (Exception excep) {

            String stamp = this.tf.format(new Date());
            System.out.println("FilterConnection: " + excep +  " [" + stamp + "]");

        } 
        finally {

            // Closes output, then input, then the socket; any exception during closing is ignored.
            try {

                if (this.out != null) {
                    this.out.close();
                    this.out = null;
                }
                
                if (this.in != null) {
                    this.in.close();
                    this.in = null;
                }

                if (this.client != null) {
                    this.client.close();
                    this.client = null;
                }
                
            } catch (Exception e) {}            
        }
    }


}
