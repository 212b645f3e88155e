/*
 * For each document type, picks the first provider in the list whose
 * getOutputDocumentTypeForInputDocumentType returns non-null and caches that pick in choiceMap.
 * Type queries and file or stream filtering are then forwarded to that one provider. When no
 * provider accepts the type, the output type is null and filtering returns false without reading
 * the input.
 */
package com.briretia.common.filter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * Applies the first argument less IFilterProvider to respond
 * to the input document.
 * </pre>
 *
 */
public class ChoiceFilterProvider extends AbstractFilterProvider {

	ArrayList<IFilterProvider> choices;
	HashMap<String,IFilterProvider> choiceMap;

	public ChoiceFilterProvider(ArrayList<IFilterProvider> allChoices, PrintStream log, String collection) {
		super(log, collection);
		choiceMap = new HashMap<String,IFilterProvider>();
		choices = allChoices;
	}

	/**
	 * On a cache miss, choices are scanned in list order. A type that no provider accepts is never
	 * cached, so each later call scans the whole list again. Example: with choices [A, B] where
	 * only B returns non-null for ".pdf", the first call stores B under ".pdf", and later calls
	 * get B straight from choiceMap.
	 */
	IFilterProvider getFilterForDocumentType(String documentType) {
		IFilterProvider filter = choiceMap.get(documentType);
		if (filter == null) {
			for (IFilterProvider f : choices) {
				String type = f.getOutputDocumentTypeForInputDocumentType(documentType);
				if (type != null) {
					choiceMap.put(documentType,f);
					filter = f;
					break;
				}
			}
		}
		return filter;
	}

	@Override
	public String getOutputDocumentTypeForInputDocumentType(String documentType) {
		IFilterProvider filter = getFilterForDocumentType(documentType);
		if (filter == null) return null;
		return filter.getOutputDocumentTypeForInputDocumentType(documentType);
	}

	@Override
	public boolean filterFile(File input, File output, String documentType,
			String url) throws Exception {
		IFilterProvider filter = getFilterForDocumentType(documentType);
		if (filter == null) return false;
		return filter.filterFile(input, output, documentType, url);
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output,
			String documentType, String url) throws Exception {
		IFilterProvider filter = getFilterForDocumentType(documentType);
		if (filter == null) return false;
		return filter.filterStream(input, output, documentType, url);
	}


	/**
	 * The overloads without a url forward to the url versions with a null url.
	 */
	@Override
	public boolean filterFile(File input, File output, String documentType)
			throws Exception {
		return filterFile(input, output, documentType, null);
	}


	@Override
	public boolean filterStream(InputStream input, OutputStream output,
			String documentType) throws Exception {
		return filterStream(input, output, documentType, null);
	}

	/**
	 * Returns the IProvider at the given index
	 * @param index Position of the provider in the list of choices
	 * @return the IProvider at the index
	 */
	public IFilterProvider getFilterProvider(int index) {
		return choices.get(index);
	}
	
}
