package com.briretia.common.filter;

import com.briretia.common.Encoding;
import com.briretia.common.EnvironmentVariableException;
import com.briretia.common.config.Config;
import com.briretia.common.config.GlobalOnlyConfig;
import com.briretia.common.config.NoOptionsConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Filter provider which uses executable scripts to filter the input to the output.
 */
public abstract class ScriptFilterProvider extends AbstractFilterProvider {

    /** Configuration for this provider. */
    protected Config config;
    
    /** File currently being filtered by {@link #filterFile(File, File, String, String)}, if any. */
    protected File fileBeingFiltered = null;
    
    /**
     * Creates a ScriptFilterProvider with a log object for reporting errors
     * 
     * @param log An initialised object used for writing logging and debug info to
     */
    public ScriptFilterProvider(final PrintStream log, final String collectionName) {
        super(log, collectionName);

        // Load the collection config, falling back to the global-only config
        try {
            // NoOptionsConfig throws FileNotFoundException when the collection has no config of
            // its own, so the global-only config is used instead. The outer catches also cover a
            // failure of that fallback, so config is never left null: construction either succeeds
            // or throws a RuntimeException.
            try {
                this.config = new NoOptionsConfig(collectionName, "no_options_log");
            } catch (FileNotFoundException e) {
                this.config = new GlobalOnlyConfig();
            }
        } catch (EnvironmentVariableException e) {
            //none of the files can be found
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            // none of the files can be found
            throw new RuntimeException(e);
        }

        // Every instance registers its own hook, and the Runtime keeps it for the life of the JVM,
        // so cleanup() is called at shutdown for each provider ever created.
        shutdownHook shutdownHook = new shutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterFile(File input, File output, String documentType, final String url) throws Exception {
        
        fileBeingFiltered = input;
        
        FileInputStream fis = new FileInputStream(input);
        // The output file is created or truncated before filtering starts, so a false return or an
        // exception still leaves an empty or partial file behind.
        FileOutputStream fos = new FileOutputStream(output);
        boolean ret = false;
        try {
            ret = filterStream(fis, fos, documentType, url);
        } finally {
            fis.close();
            fos.close();
        }

        fileBeingFiltered = null;
        
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterFile(final File input, final File output, final String documentType) throws Exception {
        return filterFile(input, output, documentType, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterStream(final InputStream input, final OutputStream output, final String documentType)
            throws Exception {
        return filterStream(input, output, documentType, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filterStream(InputStream input, OutputStream output, final String documentType, String url)
            throws Exception {
        
        // Buffer the input so we can peak into it to see which encoding it uses
        BufferedInputStream bis = new BufferedInputStream(input);
        // A mark limit of Integer.MAX_VALUE lets reset() succeed however far the encoding sniffer
        // reads, at the cost of buffering that much of the stream in memory.
        bis.mark(Integer.MAX_VALUE);
        String encoding = Encoding.findEncodingFromHtml(bis);
        bis.reset();
        
        try {
            // A null, malformed or unsupported name makes forName throw, and catching Exception
            // covers all of these cases with the same UTF-8 fallback.
            Charset.forName(encoding); // Will raise UnsupportedCharsetException
        } catch (Exception e) {
            log.println("Stream has an unknown encoding '" + encoding + "'. Default UTF-8 will be used.");
            encoding = "UTF-8";
        }
        
        // The text is decoded with the same charset later used to encode the result, so the output
        // keeps the input's encoding.
        String content = readAllFromStream(bis, encoding);
        String result = filter(content, documentType, url);
        if (result != null) {
            OutputStreamWriter ow = new OutputStreamWriter(output, encoding);
            ow.write(result);
            ow.flush(); // do not close as this would also close the output stream.
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Default implementation returns ".html" when {@link #isDocumentFilterable(String)}
     * returns true, null otherwise.
     * {@inheritDoc}
     */
    @Override
    public String getOutputDocumentTypeForInputDocumentType(String inputDocumentType) {
        // Script filters are assumed to emit HTML for every type they accept.
        return isDocumentFilterable(inputDocumentType) ? ".html" : null;
    }
    
    /**
     * Filter some Strings
     * @param input String to filter
     * @param documentType Document type of the input
     * @return Filtered String or null if the filtering failed
     */
    abstract public String filter(String input, String documentType);
    
    /**
     * Filter some Strings. Convenience method with optional URL.
     * Defaults to {@link #filter(String, String)} if not overriden.
     * @param input String to filter
     * @param documentType Document type of the input
     * @param url the string representing the URL of this document, can be null
     * @return Filtered String or null if the filtering failed
     */
    public String filter(String input, String documentType, String url) {
        // The URL is dropped here, so subclasses that only implement the two-argument form never
        // see it.
        return filter(input, documentType);
    }
    
    /**
     * @param inputDocumentType Type of document
     * @return True if document corresponding to the provided input document type
     * can be filtered by {@link #filter(String, String)}
     */
    abstract public Boolean isDocumentFilterable(String inputDocumentType);

    /**
     * Implementation of the shutdownHook needed to clean up if the JVM is being 
     * shutdown while there are processes running in the background.
     */
    private class shutdownHook extends Thread {
        /**
         * Call the cleanup method
         */
        @Override
        public void run() {
            // This runs on the shutdown-hook thread and may overlap a filter still in progress on
            // another thread.
            cleanup();
        }
    }

    /**
     * Clean up any pending tasks that could be running if the JVM is shutdown.
     * Any class extending ScriptFilterProvider that needs to do cleanup stuff should override this method
     */
    public void cleanup() {
        // Do nothing as a default
    }

}
