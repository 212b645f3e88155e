package com.briretia.common.filter;

import com.davisor.transformer.TransformerParameters;

import java.io.PrintStream;
import java.util.Hashtable;

/** <code>ImagePublishorFilterProvider</code> is a filter provider for search engines
 * that will index images. We need to extract the image metadata, if there is
 * any, and the text of any bound documents for indexing.
 * 
 */
public class ImagePublishorFilterProvider extends PublishorFilterProvider {
  /** <p>
   * Construct an ImagePublishorFilterProvider instance.
   * </p>
   * @param log print stream for writing messages about the operation of the
   * filter.
   * @param collectionName name of collection for which this filter is
   * operating.
   */
  public ImagePublishorFilterProvider(PrintStream log, String collectionName) {
    super(log, collectionName);

    // Re-map the entries for various Microsoft file types
    internalCalls = new Hashtable<>();
    TransformerParameters tpBasic = new TransformerParameters();

    TransformerParameters tp = new TransformerParameters();
    tp.setExportMode(0);
    tp.setSymbolExportMode((byte) 0);

    internalCalls.put(".doc", new PublishorJavaFilter(log,
        "application/msword", "text/html", tpBasic, "doc"));
    internalCalls.put(".dot", new PublishorJavaFilter(log,
        "application/msword", "text/html", tpBasic, "dot"));
    internalCalls.put(".ppt", new PublishorJavaFilter(log,
        "application/mspowerpoint", "text/html", tpBasic, "ppt"));
    internalCalls.put(".xls", new PublishorJavaFilter(log,
        "application/msexcel", "application/xhtml+xml", tpBasic, "xls"));
    JPEGJavaFilter jpeg = new JPEGJavaFilter(log);
    internalCalls.put(".jpg", jpeg);
    internalCalls.put(".jpeg", jpeg);
    
  }
}
