package com.briretia.common.filter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Provider that never filters: both filter methods return false without reading input or writing
 * output, and no output document type is ever given.
 */
class EmptyFilterProvider extends AbstractFilterProvider {

	EmptyFilterProvider(PrintStream log, String collectionName) {
		super(log, collectionName);
	}
	
	@Override
	public boolean filterFile(File input, File output, String documentType) throws Exception {
		return false;
	}

	@Override
	public boolean filterStream(InputStream is, OutputStream os, String documentType) throws Exception {
		return false;
	}

	/**
	 * This method does nothing with the URL except pass it to the other form with less 
	 * parameters.
	 */
	public boolean filterFile(File input, File output, String documentType, String url)
			throws Exception {
		return filterFile(input, output, documentType);
	}
	/**
	 * This method does nothing with the URL except pass it to the other form with less 
	 * parameters.
	 */
	@Override
	public boolean filterStream(InputStream is, OutputStream os, String documentType, String url) throws Exception {
		return filterStream(is, os, documentType);
	}

    @Override
    public String getOutputDocumentTypeForInputDocumentType(String documentType) {
        return null;
    }
}
