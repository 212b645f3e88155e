/*
 * Converts RTF to a minimal HTML page. Meta tags go in the head, and the plain text read by
 * Swing's RTFEditorKit is XML-encoded inside a PRE block, so formatting is dropped and line breaks
 * are kept.
 */
package com.briretia.common.filter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFJavaFilter extends AbstractJavaFilter {

	public RTFJavaFilter(PrintStream log) {
		super(log);
	}
	
	@Override
	public boolean filterStream(InputStream input, OutputStream output,
			long optionalModifiedDate, String optionalExtraMetadata) throws Exception {
		boolean ret = true;


		RTFEditorKit kit = new RTFEditorKit();
		Document doc = kit.createDefaultDocument();

		StringBuffer buffer = new StringBuffer();
		buffer.append("<HTML><HEAD>\n");
		buffer.append("\n<meta name=\"DC.Format\" content=\"rtf\"/>");
		buffer.append("\n<meta name=\"Briretia.Format\" content=\"rtf\"/>");
		if (optionalModifiedDate > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			buffer.append("\n<meta name=\"DC.Date.Modified\" content=\""+sdf.format(new Date(optionalModifiedDate))+"\"/>");
		}
		if (optionalExtraMetadata != null) {
			buffer.append(optionalExtraMetadata);
		}
		buffer.append("</HEAD><BODY><PRE>\n");
		// Reads the whole input into the Swing document at offset 0; the page is built in memory
		// and written in one call using the platform default charset.
		kit.read(input, doc, 0);
		String content = doc.getText(0, doc.getLength());
		buffer.append(Encodings.XMLEncode(content));
		buffer.append("</PRE></BODY></HTML>\n");

		output.write(buffer.toString().getBytes());

		return ret;
	}
	
	

}
