package com.briretia.common.filter;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Encoding of text written into filtered documents.
 */
public class Encodings {

	/** The text with &amp; &lt; &gt; &quot; and &apos; escaped, for use in an XML attribute */
	public static String XMLEncode(String text) {
		return StringEscapeUtils.escapeXml(text);
	}
}
