package com.briretia.common.filter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for a filter.
 */
public interface IFilterProvider {

    /**
     * Returns the document type for a file with the given filename
     * on the basis of extensions, content sniffing, etc.
     * @param filename - File name to get the document type of
     * @return The document type, or text if none is determined.
     */
    public String determineDocumentType(String filename) throws Exception;

    /**
     * Return the output type of a given document type's filtering
     * @param documentType Document type (usually "." + file extension) which
     * this filter should filter
     * @return The MIME type of any file of the given input type
     * after filtering, or null to indicate that no filtering can
     * be performed, and to operate with filterStream would be a
     * no-op.
     */
    public String getOutputDocumentTypeForInputDocumentType(String documentType);

    /**
     * Filter an input to an output
     * @param input A file to read from
     * @param output A file to write to. It must not exist.
     * @param documentType Original document type (May be null or not
     * known, if we're being called by something that doesn't support
     * it, in which case we should default to read the filename
     * extension)
     * @return true if filtering is successful, false otherwise. In
     * certain cases, an exception may be thrown. In all cases, if
     * false is returned, output is guaranteed not to exist.
     */
    public boolean filterFile(File input, File output, String documentType)
        throws Exception;

    public boolean filterFile(File input, File output, String documentType, String url) 
        throws Exception;

    /**
     * Filter an input to an output
     * @param input A stream to read from
     * @param output A stream to write to 
     * @param documentType Original document type
     */
    public boolean filterStream(InputStream input, OutputStream output,
        String documentType) throws Exception;

    public boolean filterStream(InputStream input, OutputStream output,
        String documentType, String url) throws Exception;
}
