/*
 * Exposes LotusFilter through the filter provider interface. .xml records map to .xml output, and
 * every filter call, with or without a URL, is delegated to one LotusFilter built in the
 * constructor.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A filter which takes Lotus XML records, adds some pre-processing,
 * and then runs filters on any filedata sections
 */
public class LotusFilterProvider
extends AbstractFilterProvider
{	
	LotusFilter realFilter;
	
	public LotusFilterProvider(PrintStream log, String collectionName) throws Exception {
		super(log, collectionName);
		realFilter = new LotusFilter(log);
	}

	@Override
	public String getOutputDocumentTypeForInputDocumentType(String documentType) {
		// Any type other than '.xml', including null, yields null.
		if (".xml".equals(documentType)) {
			return ".xml";
		} else {
			return null;
		}
	}

	@Override
	public boolean filterFile(File input, File output, String documentType) throws Exception {
		// Delegates to LotusFilter's two-argument filterFile; documentType is not passed on, and
		// neither the URL overloads' url argument.
		return realFilter.filterFile(input, output);
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType) throws Exception {
		return realFilter.filterStream(input, output);
	}
	
	@Override
	public boolean filterFile(File input, File output, String documentType, String url) 
			throws Exception {
		return filterFile(input, output, documentType);
	}
	
	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType, String url)
			throws Exception {
		return filterStream(input, output, documentType);
	}

}
