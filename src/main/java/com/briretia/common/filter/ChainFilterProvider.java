package com.briretia.common.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * Arranges a collection of argument less service providers as
 * a sequence. Output document type is resolved
 * at runtime
 * 
 */
public class ChainFilterProvider extends AbstractFilterProvider {
	
	ArrayList<IFilterProvider> chained;
	
	/**
	 * Caches, per input type, the subsequence of providers that accept it. Entries are built on
	 * first use and never rebuilt, so a later change to chained is not reflected.
	 */
	HashMap<String,ArrayList<IFilterProvider>> documentChains;
	
	public ChainFilterProvider(ArrayList<IFilterProvider> toChain, PrintStream log, String collection) {
		super(log, collection);
		documentChains = new HashMap<String,ArrayList<IFilterProvider>>();
		
		chained = toChain;
	}
	
	
	@Override
	public String getOutputDocumentTypeForInputDocumentType(
			String documentType) {
		
		ArrayList<IFilterProvider> docChain = this.documentChains.get(documentType);
		if (docChain == null) {
			docChain = buildDocumentChainFor(documentType);
		}
		
		// Null means no provider in the chain accepts this type.
		if (docChain.size() == 0) {
			return null;
		}
		
		String type = documentType;
		// Each provider's output type becomes the next provider's input type.
		for (int i = 0; i < docChain.size(); i++) {
			type = docChain.get(i).getOutputDocumentTypeForInputDocumentType(type);
		}
		return type;
	}
	
	/**
	 * Example: A maps .doc to .html, B accepts only .pdf, and C maps .html to .txt. For ".doc" the
	 * chain is [A, C], and the final output type is ".txt".
	 */
	ArrayList<IFilterProvider> buildDocumentChainFor(String documentType) {
		ArrayList<IFilterProvider> docChain = new ArrayList<IFilterProvider>();
		
		String type = documentType;
		for (int i = 0; i < this.chained.size(); i++) {
			String nextType = this.chained.get(i).getOutputDocumentTypeForInputDocumentType(type);
			if (nextType != null) {
				type = nextType;
				docChain.add(chained.get(i));
			}
			// Providers that cannot handle the current type are left out of the chain
			// and the next provider is tried with the same type.
		}
		
		// The chain is cached even when empty, so unsupported types skip the rebuild next time.
		documentChains.put(documentType,docChain);
		return docChain;
	}
	
	/**
	 * <p>Filters a file, delegating the filtering to the implementations with {@link IFilterProvider#filterFile(File, File, String, String)}.</p>
	 * 
	 * <p>If any filter in the filter chain is able to filter handle the input, 
	 * this method will return {@code true} eventhough previous filters cannot 
	 * handle the input.</p>
	 */
	@Override
	public boolean filterFile(File input, File output, String documentType, String url) 
		throws Exception {
		boolean ret = false;
		boolean subret = true;
		
		ArrayList<IFilterProvider> docChain = this.documentChains.get(documentType);
		if (docChain == null) {
			docChain = buildDocumentChainFor(documentType);
		}
				
		if (docChain.size() == 0) {
			return false;
		}
		
		// Using temp files between elements in this chain
		File temp1 = File.createTempFile("chain-",null);
		// The two temp files alternate as input and output between consecutive steps.
		File temp2 = File.createTempFile("chain-",null);
		int skipped = 0;
		try
		{

			String type = documentType;
			for (int i = 0; i < docChain.size(); i++) {
				
				File nextIn = null;
				File nextOut = null;
				// A failed step does not advance the alternation. The next step therefore reuses
				// the same input file, and while no step has succeeded it still reads the real
				// input.
				if ((i-skipped) % 2 == 0) {
					nextIn = temp1;
					nextOut = temp2;
				} else {
					nextIn = temp2;
					nextOut = temp1;
				}
				
				if (i-skipped == 0) {
					// Replace input file with the actual input
					nextIn = input;
				}
				// The last step always writes to the real output, whichever earlier steps failed.
				if (i == docChain.size()-1) {
					// Replace output file with the actual output
					nextOut = output;
				}
				
				String nextType = docChain.get(i).getOutputDocumentTypeForInputDocumentType(type);
				// A step that does not take the current type counts as failed.
				subret = nextType != null && docChain.get(i).filterFile(nextIn,nextOut,type,url);
				// A single successful step is enough to make the whole call return true.
				ret |= subret;
				if (subret) {
					// The type advances only when the step succeeds, so the next step sees the
					// type it was chained for.
					type = nextType;
				} else {
					skipped++;
				}
			}
			// When the last step failed, the output is the result of the last step that succeeded.
			if (ret && !subret) {
				FileUtils.copyFile((docChain.size()-skipped) % 2 == 0 ? temp1 : temp2, output);
			}
		} finally {
			// Temp files are removed even when a step throws.
			temp1.delete();
			temp2.delete();
		}
		return ret;
	}
	
	/**
	 * <p>Filters a stream, delegating the filtering to the implementations with {@link IFilterProvider#filterStream(InputStream, OutputStream, String, String)}.
	 * 
	 * If any filter in the filter chain is able to filter handle the input, 
	 * this method will return {@code true} even though previous filters cannot 
	 * handle the input.</p>
	 * 
	 * <p>The extremely inefficient ByteArrayOutputStreams which
	 * will dump the contents of the entire stream into memory
	 * at each step.  Using in-memory streams is obviously only 
	 * appropriate if there is just a small amount of data and
	 * (even then) it is generally better to operate against files
	 * so that they are not unnecessarily copied into RAM and back
	 * to a temporary file.</p>
	 */
	@Override
	public boolean filterStream(InputStream input, OutputStream output, String documentType, String url) 
		throws Exception {
		boolean ret = false;
		boolean subret = true;
		
		ArrayList<IFilterProvider> docChain = this.documentChains.get(documentType);
		if (docChain == null) {
			docChain = buildDocumentChainFor(documentType);
		}
				
		if (docChain.size() == 0) {
			return false;
		}

		// Each intermediate result is held entirely in memory before the next step reads it.
		ByteArrayOutputStream lastGood = new ByteArrayOutputStream();
		
		String type = documentType;
		for (int i = 0; i < docChain.size(); i++) {
			
			// The next step reads what the last successful step wrote.
			InputStream nextIn = new ByteArrayInputStream(lastGood.toByteArray());
			ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			OutputStream nextOut = tempOut;
			
			// The first step reads the caller's stream directly.
			if (i == 0) {
				nextIn = input;
			}
			
			// The last step writes straight to the caller's stream.
			if (i == docChain.size()-1) {
				nextOut = output;
			}
			
			String nextType = docChain.get(i).getOutputDocumentTypeForInputDocumentType(type);
			subret = nextType != null && docChain.get(i).filterStream(nextIn,nextOut,type,url);
			
			ret |= subret;

			if (subret) {
				type = nextType;
				lastGood = tempOut;
			}
		}
		// When the last step failed, the output is the result of the last step that succeeded.
		if (ret && !subret) {
			lastGood.writeTo(output);
		}
		return ret;
	}
	
	public IFilterProvider getFilterProvider(int index) {
		return chained.get(index);
	}


	@Override
	public boolean filterFile(File input, File output, String documentType)
			throws Exception {
		// Delegates with a null url.
		return filterFile(input, output, documentType, null);
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output,
			String documentType) throws Exception {
		return filterStream(input, output, documentType, null);
	}
}
