package com.briretia.common;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML related methods.
 *
 */
public class Xml {

  /** The document as XML text, or null for a null document */
  public static String toString(Document document) {
    if (document == null) {
      return null;
    }
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }
  }

  /** The text of the root element's child named field, or null when there is none */
  public static String valueInField(Document document, String field) {
    for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && field.equals(n.getNodeName())) {
        return n.getTextContent();
      }
    }
    return null;
  }
}
