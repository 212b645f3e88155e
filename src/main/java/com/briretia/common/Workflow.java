package com.briretia.common;

import org.w3c.dom.Document;

/**
 * One method: it takes a Document and returns the processed Document for the caller to use.
 */
public interface Workflow {
	/**
	 * Processes a document
	 * 
	 * @param document
	 *            The document that the workflow should be run on
	 * @return The document after the workflow is finished with it.
	 */
	public Document process(Document document);
}
