/*
 * Removes the .fun.txt and .fun.xmd side files that sit next to an input file, without changing
 * the input or writing the output. The output type equals the input type, and stream filtering
 * copies bytes unchanged.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Simply deletes .fun.txt and .fun.xmd files which accompany the real file */
public class RemoveFunTxtFilterProvider
	extends AbstractFilterProvider
	implements IFilterProvider {

	public RemoveFunTxtFilterProvider(PrintStream log, String collectionName) {
		super(log, collectionName);
	}

	@Override
	public String getOutputDocumentTypeForInputDocumentType(String documentType) {
		return documentType;
	}

	@Override
	public boolean filterFile(File input, File output, String documentType)
		throws IOException {
		
		if (!checkForValidInputToFilterFile(input, output, documentType)) return false;
		
		// Side file paths extend the input's absolute path, e.g. /data/a.pdf gives
		// /data/a.pdf.fun.txt and /data/a.pdf.fun.xmd.
		File dochdr = new File(input.getAbsolutePath() + ".fun.txt");
		File exmet = new File(input.getAbsolutePath() + ".fun.xmd");
		if (dochdr.exists()) {
			if (!dochdr.delete()) {
				log.println("Warning: couldn't delete: " + dochdr.getAbsolutePath());
			}
		}

		if (exmet.exists()) {
			if (!exmet.delete()) {
				log.println("Warning: couldn't delete: " + exmet.getAbsolutePath());
			}
		}

		// Returns false in every case, even after both deletions succeed; a failed delete only
		// logs a warning.
		return false;
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType)
		throws IOException {

		// Performs none of filterFile's deletions and returns true once the copy completes.
		copyContentBetweenStreams(input, output);

		return true;
	}
	
	@Override
	public boolean filterFile(File input, File output, String documentType, String url) throws Exception {
		return filterFile(input, output, documentType);
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType, String url) throws Exception {
		return filterStream(input, output, documentType);
	}

}
