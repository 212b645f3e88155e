/*
 * Registers one Publishor filter for each of six document extensions in the internalCalls table,
 * keyed by the extension with its leading dot. The .xls entry uses default TransformerParameters
 * and requests XHTML output. The other five share a single parameter object with both export modes
 * set and request XMSW XML.
 */
package com.briretia.common.filter;

import com.davisor.transformer.TransformerParameters;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Filter provider using Publishor libraries with XML export of
 * the supported document types.
 */
public class XMLPublishorFilterProvider extends PublishorFilterProvider {
    
    /**
     * Default constructor
     * @param log
     * @param collectionName
     */
    public XMLPublishorFilterProvider(final PrintStream log, final String collectionName) {
        super(log, collectionName);
        
        // Discards whatever the superclass constructor may have placed in internalCalls, leaving
        // only the entries registered below.
        internalCalls = new Hashtable<>();
        

        // Left at its defaults and used only by the .xls filter.
        TransformerParameters tpBasic = new TransformerParameters(); //for plain Excel 
        // This one object is shared by five filters, so changing it later alters all of them at
        // once.
        TransformerParameters tp = new TransformerParameters();
            tp.setExportMode(2);
            tp.setSymbolExportMode((byte) 2);
        
            internalCalls.put(".doc", new PublishorJavaFilter(log,
                    "application/msword", "application/vnd.davisor.xmsw+xml", tp, "doc"));
            internalCalls.put(".dot", new PublishorJavaFilter(log,
                    "application/msword", "application/vnd.davisor.xmsw+xml", tp, "dot"));
            internalCalls.put(".ppt", new PublishorJavaFilter(log,
                    "application/mspowerpoint", "application/vnd.davisor.xmsp+xml", tp, "ppt"));
            internalCalls.put(".xls", new PublishorJavaFilter(log,
                    "application/msexcel", "application/xhtml+xml", tpBasic, "xls"));
            internalCalls.put(".rtf", new PublishorJavaFilter(log,
                    "application/rtf", "application/vnd.davisor.xmsw+xml", tp, "rtf"));
            internalCalls.put(".docx", new PublishorJavaFilter(log, 
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.davisor.xmsw+xml", tp, "docx"));
            
    }    
    
}
