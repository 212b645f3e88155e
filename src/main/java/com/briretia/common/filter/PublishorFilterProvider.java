/*
 * Dispatches filtering by file extension to a fixed table of Java filters filled in the
 * constructor. Word and PowerPoint go through Publishor to HTML, Excel to XHTML, RTF through
 * RTFJavaFilter, and .docx through an XMSW-transforming Publishor filter. The output type reported
 * for each extension follows the same table. Stream filtering passes on a modification date held
 * in the provider and settable between calls.
 */
package com.briretia.common.filter;

import com.davisor.transformer.TransformerParameters;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Runs Publishor based filters, chosen by document type.
 *
 */
public class PublishorFilterProvider 
	extends AbstractFilterProvider
	implements IFilterProvider {

	/**
	 * Keys are lower-case extensions with a leading dot; lookups are exact, so '.DOC' finds
	 * nothing and the call returns false or null.
	 */
	protected Hashtable<String, IJavaFilter> internalCalls = new Hashtable<String, IJavaFilter>();

	protected long currentDateToInsert = 0;
	
	public PublishorFilterProvider(PrintStream log, String collectionName) {
		super(log, collectionName);

		// tpBasic keeps default parameters and is used only for .xls; tp, with export mode 2, is
		// shared by .doc, .dot, .ppt and .docx.
		TransformerParameters tpBasic = new TransformerParameters();
		TransformerParameters tp = new TransformerParameters();
		tp.setExportMode(2);
		tp.setSymbolExportMode((byte)2);
		tp.setExternalFileDirectory(".");
		internalCalls.put(".doc", new PublishorJavaFilter(log, "application/msword", "text/html", tp, "doc"));
		internalCalls.put(".dot", new PublishorJavaFilter(log, "application/msword", "text/html", tp, "dot"));
		internalCalls.put(".ppt", new PublishorJavaFilter(log, "application/mspowerpoint", "text/html", tp, "ppt"));
		internalCalls.put(".xls", new PublishorJavaFilter(log, "application/msexcel", "application/xhtml+xml", tpBasic, "xls"));
		internalCalls.put(".rtf", new RTFJavaFilter(log));
		internalCalls.put(".docx", new XMSWTransformingPublishorJavaFilter(log, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.davisor.xmsw+xml", tp, "docx"));
	}

	@Override
	public String getOutputDocumentTypeForInputDocumentType(String documentType) {
		// .docx is checked first because its filter produces XMSW; every other key, including .xls
		// with its XHTML output, reports .html.
		if (".docx".equals(documentType)) {
			return ".xmsw";
		} else if (internalCalls.get(documentType) != null) {
			return ".html";
		} else {
			return null;
		}
	}

	@Override
	public boolean filterFile(File input, File output, String documentType)
	throws Exception {

		// Base-class validation runs before the lookup; filterStream does no such check.
		if (!checkForValidInputToFilterFile(input, output, documentType)) return false;

		IJavaFilter operation = internalCalls.get(documentType);
		if (operation != null) {
			return operation.filterFile(input, output);
		} else {
			return false;
		}
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType)
	throws Exception {
		IJavaFilter operation = internalCalls.get(documentType);
		if (operation != null) {
			// PublishorJavaFilter and RTFJavaFilter write a DC.Date.Modified tag only when the
			// date is above 0, so the default 0 adds none; no extra metadata is passed.
			return operation.filterStream(input, output, currentDateToInsert, null);
		} else {
			return false;
		}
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
	
	public long getCurrentDateToInsert() {
		return currentDateToInsert;
	}

	/**
	 * Milliseconds since the epoch, as given to new Date(long) by the filters; it applies to every
	 * later filterStream call on this provider.
	 */
	public void setCurrentDateToInsert(long currentDateToInsert) {
		this.currentDateToInsert = currentDateToInsert;
	}

}
