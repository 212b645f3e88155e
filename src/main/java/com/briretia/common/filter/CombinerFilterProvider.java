package com.briretia.common.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * <p>Combines various .txt/.xmd metdata into the stream</p>
 *
 */
public class CombinerFilterProvider extends AbstractFilterProvider implements IFilterProvider {
	
	/**
	 * Constructor
	 * @param log Logging stream
	 * @param collection Collection name
	 */
	public CombinerFilterProvider(PrintStream log, String collection) {
		super(log, collection);
	}
	
	/**
	 * Always return the passed in document type as this filter provider is a stream copier basically
	 * {@inheritDoc}
	 */
	@Override
	public String getOutputDocumentTypeForInputDocumentType(String documentType) {
		return documentType;
	}
	
	/**
	 * Writes the .fun.txt document header (if any) followed by the input content,
	 * inserting the .fun.xmd metadata (if any), then deletes those side files.
	 * Returns false if neither side file exists.
	 */
	@Override
	public boolean filterFile(File input, File output, String documentType)
			throws IOException {
		
		if (!checkForValidInputToFilterFile(input, output, documentType)) return false;
	
		File dochdr = new File(input.getAbsolutePath() + ".fun.txt");
	    File exmet = new File(input.getAbsolutePath() + ".fun.xmd");
	    
	    // With no side files there is nothing to combine, so false is returned before any output
	    // file is created.
	    if (!dochdr.exists() && !exmet.exists()) {
	        return false;
	    }
	    
		log.println("Filtering: "+ input.getAbsolutePath() +" with combiner");
		
		FileOutputStream fos = new FileOutputStream(output);
		OutputStream realos = fos;
		FileInputStream fis = new FileInputStream(input);
		// The header goes first, written straight to fos so that it bypasses the metadata
		// inserter.
		if (dochdr.exists()) {
			FileInputStream dhis = new FileInputStream(dochdr);
			this.copyContentBetweenStreams(dhis, fos);
			dhis.close();
		}
		
		if (exmet.exists()) {
		    FileInputStream exis = new FileInputStream(exmet);
		    // The whole .fun.xmd file is read into memory and decoded with the platform default
		    // charset.
		    byte[] buffer = new byte[(int)exmet.length()];
		    exis.read(buffer);
		    exis.close();
		    // Only the content copied after this point passes through the inserter.
		    realos = new MetaDataInserterOutputStream(fos,new String(buffer));
		}
		boolean ret = filterStream(fis, realos, documentType);
		
		realos.close();
		fis.close();
		
		// Side files are deleted after combining, so filtering the same input again returns false.
		if (dochdr.exists()) {
		    boolean result = dochdr.delete();
	    
		    if(!result){
		        log.println("Warning: couldn't delete: " + dochdr.getAbsolutePath());
		    }
		}
		
		if (exmet.exists()) {
            boolean result = exmet.delete();
        
            if(!result){
                log.println("Warning: couldn't delete: " + exmet.getAbsolutePath());
            }
        }
		
		return ret;
	}
	
	/**
	 * Just copies the stream
	 * {@inheritDoc}
	 */
	public boolean filterStream(InputStream input, OutputStream output, String documentType) 
		throws IOException {
		copyContentBetweenStreams(input, output);
		// Always true, because a plain copy has no failure case other than an IOException.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see com.briretia.common.filter.IFilterProvider#filterFile(java.io.File, java.io.File, java.lang.String, java.lang.String)
	 */
	public boolean filterFile(File input, File output, String documentType,
			String url) throws Exception {
		// The url is ignored; the result depends only on the file and its side files.
		return filterFile(input, output, documentType);
	}

	/**
	 * {@inheritDoc}
	 * @see com.briretia.common.filter.IFilterProvider#filterStream(java.io.InputStream, java.io.OutputStream, java.lang.String, java.lang.String)
	 */
	public boolean filterStream(InputStream input, OutputStream output, String documentType, String url)
			throws Exception {
		return filterStream(input, output, documentType);
	}
}
