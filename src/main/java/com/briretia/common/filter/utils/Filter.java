package com.briretia.common.filter.utils;

import com.briretia.common.filter.DocumentFixerFilterProvider;
import com.briretia.common.filter.ExternalFilterProvider;
import com.briretia.common.filter.FilterException;
import com.briretia.common.filter.FilterProviderFactory;
import com.briretia.common.filter.IFilterProvider;
import com.briretia.common.filter.TikaFilterProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** This class filters documents, converting them into HTML
 * 
 */
public class Filter {
    
    /**
     * Shared by every static call. It stays null until configureFilterProvider runs, either
     * explicitly or lazily with the default chain on the first filter or type check.
     */
    private static IFilterProvider basicFilterProvider = null;
    
    /** Configures a filter provider with a filter-conf string, log stream, and collection name.
     * 
     * @param providerString
     * @param logStream
     * @param collectionName
     * @throws FilterException
     */
    public static void configureFilterProvider(String providerString, PrintStream logStream, String collectionName) throws FilterException {
        basicFilterProvider = FilterProviderFactory.createFilterProvider(providerString, logStream, collectionName);
    }
    
    /** Checks if the given filename can actually be filtered, according to the standard filters
     * 
     * @param filename
     * @return true if the document is filterable
     */
    public static boolean canFilterDocument(String filename) {
        try {
            setupDefaultFilterProviderIfNecessary(System.err);
            String type = basicFilterProvider.determineDocumentType(filename);
            String outputType = basicFilterProvider.getOutputDocumentTypeForInputDocumentType(type);
            // A null output type for the detected input type means no filter in the chain can
            // handle this file.
            return outputType != null;
        } catch (Exception e) {
            // Checked exceptions, including a failure to build the default provider, are wrapped
            // so callers need not declare them.
            throw new RuntimeException(e);
        }
    }
    
    /** Configures a filter provider with a filter-conf string, using System.err as the log stream, and
     * com.briretia.staticFilter as the collection name
     * 
     * @param providerString
     * @throws FilterException
     */
    public static void configureFilterProvider(String providerString) throws FilterException {
        configureFilterProvider(providerString, System.err, "com.briretia.staticFilter");
    }
    
    /** Returns the content of a file, filtered into HTML text.
     * 
     * @param filename Name of the file. The extension is used to specify the filtering format
     * @param contentsInputStream InputStream with the file's contents
     * @param logStream PrintStream for a log
     * @param url Optional URL of the document, passed on to the filter provider
     * @return Filtered contents as String
     * @throws Exception if there's a problem filtering the file
     */
    public static String filterToHtml(String filename, InputStream contentsInputStream, PrintStream logStream, String url) throws Exception {  
        setupDefaultFilterProviderIfNecessary(logStream);
        
        String type = basicFilterProvider.determineDocumentType(filename);
        
        boolean ret = true;
        ByteArrayOutputStream filteredContentOutput = new ByteArrayOutputStream();
        
        // Output goes to an in-memory buffer, so the whole filtered document is held in memory.
        ret = basicFilterProvider.filterStream(contentsInputStream, filteredContentOutput, type, url);
        
        if (ret) {
            // The buffer is decoded as UTF-8, so providers must write UTF-8 bytes.
            return filteredContentOutput.toString("UTF-8");
        } else {
            // A false result becomes an exception, and any partial output in the buffer is
            // dropped.
            throw new Exception("Couldn't filter stream : " + filename);
        }
    }
    
    /**
     * Helper method, which will provide a default filter implementation if none has been
     * configured by calling {@link #configureFilterProvider(String, PrintStream, String)}.
     * <p>It uses a composite filter provider with Tika and external, over the 
     * document fixer utility. 
     */
    @SuppressWarnings("deprecation")
    private static void setupDefaultFilterProviderIfNecessary(PrintStream logStream) throws FilterException {
        // The default is built only when nothing was configured. A later configureFilterProvider
        // call replaces whatever provider is held here.
        if (basicFilterProvider == null) {
            configureFilterProvider(TikaFilterProvider.class.getName() + "," + ExternalFilterProvider.class.getName() + ":" + DocumentFixerFilterProvider.class.getName(), logStream, "com.briretia.StaticFilter");
        }
    }
    
    /** Returns the content of a file, filtered into HTML text.
     * 
     * @param filename Name of the file. The extension is used to specify the filtering format
     * @param contentsInputStream InputStream with the file's contents
     * @return Filtered contents as String
     * @throws Exception if there's a problem filtering the file
     */
    public static String filterToHtml(String filename, InputStream contentsInputStream) throws Exception {
        PrintStream logStream = System.err;
        // There is no URL to pass on, so the provider receives null.
        return filterToHtml(filename, contentsInputStream, logStream, null);
    }
}
