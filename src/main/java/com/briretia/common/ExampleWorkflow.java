package com.briretia.common;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Example workflow.
 */
public class ExampleWorkflow implements Workflow {

	/** Adds string representation of all elements as single node
	 * called "example". Documents with an element containing "exclude-me"
	 * are dropped (null is returned).
	 */
	@Override
	public Document process(Document document) {
		
		if (document == null) {
			// A null document passes through unchanged.
			return document;
		}
		
		StringBuffer exampleContent = new StringBuffer();
		// The document element is taken as the root, and its direct element children are joined.
		Node rootNode = document.getDocumentElement();
		NodeList children = rootNode.getChildNodes();
		
		String seperator = "";
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String content = child.getTextContent();
				
				// getTextContent includes all descendant text, so a match anywhere below a child
				// drops the whole document.
				if (content.contains("exclude-me")) {
					return null;
				}
				
				// Children are joined with ", ", e.g. "a, b, c".
				exampleContent.append(seperator + content);
				seperator = ", ";
			}
		}
		
		Node exampleNode = document.createElement("example");
		exampleNode.setTextContent(exampleContent.toString());
		rootNode.appendChild(exampleNode);		
		
		return document;
	}
	
}
