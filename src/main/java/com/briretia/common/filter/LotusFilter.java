/*
 * Turns a Lotus XML record into a pretty-printed XML record ready for indexing. filterStream
 * parses the input and empties every notesbitmap element. It then runs filterEmbeddedContent,
 * renameItemElements and reorderElementsForNiceSummaries, in that order, on the same JDOM tree
 * before writing it out. Embedded $FILE attachments are base64-decoded, filtered by a provider
 * chosen from the file name, and replaced by the extracted text. The XPath, Pattern and outputter
 * fields are built once in the constructor and shared by every call; the result is true only if
 * every attachment filter succeeded.
 */
package com.briretia.common.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Pre-processes Lotus XML records and filters any embedded file data.
 */
class LotusFilter
extends AbstractJavaFilter
{
	/**
	 * Built from a comma-separated list of the Tika and external provider class names;
	 * filterEmbeddedContent uses it both to guess an attachment's type and to filter its bytes.
	 */
	IFilterProvider basicFilterProvider;

	XPath embeddedImages;
	XPath embeddedFiles;
	XPath allItems;

	/**
	 * rFile and rBody match names that only exist after renameItemElements ('_FILE' from '$FILE',
	 * lower-case 'body').
	 */
	XPath rDocument;
	XPath rUrl;
	XPath rBriretiaUrl;
	XPath rNoteInfo;
	XPath rFile;
	XPath rBody;

	/**
	 * Any character other than an ASCII letter, colon, underscore, hyphen or dot becomes '_',
	 * digits included: '$FILE' gives '_FILE', and 'Form1' gives 'Form_'.
	 */
	Pattern badTagChars;
	Pattern whitespace;
	Pattern dochdr;
	Pattern xmlIllegalChars = Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

	XMLOutputter outputter;

	public LotusFilter(PrintStream log)
		throws Exception
	{
		super(log);

		basicFilterProvider = FilterProviderFactory.createFilterProvider(
				TikaFilterProvider.class.getName() + "," + ExternalFilterProvider.class.getName(), log, "com.briretia.lotus.staticFilter");

		embeddedImages = XPath.newInstance("//notesbitmap");
		embeddedFiles = XPath.newInstance("/db_record/document/item[@name='$FILE']//file");
		allItems = XPath.newInstance("/db_record/document/item");

		badTagChars = Pattern.compile("[^a-zA-Z:_\\-\\.]");
		whitespace = Pattern.compile("\\s+");
		// Flags make it case-insensitive and let the dot cross newlines, so a multi-line header
		// matches; the reluctant .*? stops at the first closing tag.
		dochdr = Pattern.compile("(?ius)<DOCHDR>.*?</DOCHDR>");

		rDocument = XPath.newInstance("/db_record/document");
		rUrl = XPath.newInstance("/db_record/URL");
		rBriretiaUrl = XPath.newInstance("/db_record/briretia_url");
		rNoteInfo = XPath.newInstance("/db_record/document/noteinfo");
		rFile = XPath.newInstance("/db_record/document/_FILE");
		rBody = XPath.newInstance("/db_record/document/body");

		outputter = new XMLOutputter(Format.getPrettyFormat());
	}
	
	@Override
	public boolean filterStream(InputStream input, OutputStream output, long optionalModifiedDate, String optionalExtraMetadata) 
			throws Exception {
		boolean result = true;

		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Any entity the parser still requests resolves to empty text, so no external resource is
		// read while parsing.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.build(input);

		for (Object o : embeddedImages.selectNodes(doc)) {
			if (o instanceof Element) {
				Element el = (Element)o;
				// Clears all children and text of the bitmap but leaves the empty element in the
				// tree.
				el.removeContent();
			}
		}

		// The order matters: embeddedFiles needs the name='$FILE' attribute that renaming removes,
		// and the reordering paths expect the renamed _FILE and body elements.
		result = filterEmbeddedContent(doc);
		renameItemElements(doc);
		reorderElementsForNiceSummaries(doc);

		outputter.output(doc, output);
		
		return result;
	}

	boolean filterEmbeddedContent(Document doc)
		throws Exception
	{
		boolean result = true;
		for (Object o : embeddedFiles.selectNodes(doc)) {
			if (o instanceof Element) {
				Element el = (Element)o;
				String filename = el.getAttributeValue("name");
				Element dataElement = el.getChild("filedata");
				if (dataElement != null) {
					String rawContents = dataElement.getText();
					// Base64 text in the record may be wrapped across lines, so all whitespace is
					// removed before decoding.
					String contents = whitespace.matcher(rawContents).replaceAll("");
					byte[] decoded = Base64.decode(contents);
					String type = basicFilterProvider.determineDocumentType(filename);

					// FIXME: there may be a better (memory-saving) way of doing this - maybe fiddling with piped streams?
					ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The filter call sits left of &&, so every attachment is filtered even after
					// a failure, while any single failure keeps the result false.
					result = basicFilterProvider.filterStream(bis, bos, type) && result;

					// Reads the output as UTF-8 and removes only the first DOCHDR block.
					String textResult = dochdr.matcher(bos.toString("UTF-8")).replaceFirst("");
					// Converters such as pdftotext end pages with a form feed, which XML text cannot hold.
					textResult = xmlIllegalChars.matcher(textResult).replaceAll("");
					dataElement.setText(textResult);
				}
			}
		}

		return result;
	}

	void renameItemElements(Document doc)
		throws JDOMException
	{
		for (Object o : allItems.selectNodes(doc)) {
			if (o instanceof Element) {
				Element el = (Element)o;
				Attribute name = el.getAttribute("name");
				if (name != null) {
					// The detached Attribute still holds its value, so the new name is read from
					// it after removal.
					if (! el.removeAttribute(name)) {
						log.println("Warning: an 'item' element could not have it's name removed");
					}
					Matcher replBadChars = badTagChars.matcher(name.getValue());
					String newName = replBadChars.replaceAll("_");
					// Normalises any casing so rBody matches, e.g. 'Body' or 'BODY' becomes
					// 'body'.
					if (newName.equalsIgnoreCase("body")) {
						newName = "body";
					}

					el.setName(newName);
				} else {
					log.println("Warning: an 'item' element had no name");
				}
			}
		}
	}

	/**
	 * Reorders the record so summaries start with useful text. URL and briretia_url go to the
	 * end of the root, and noteinfo goes to the end of the document. _FILE elements move to the
	 * front in their original order, and body is placed before all of them.
	 */
	void reorderElementsForNiceSummaries(Document doc)
		throws JDOMException
	{
		Element root = doc.getRootElement();
		Element document_section = (Element)rDocument.selectSingleNode(doc);

		Element url = (Element)rUrl.selectSingleNode(doc);
		// Removing and re-adding moves the element to the end of root; it is re-added only when it
		// was a child there.
		if (root.removeContent(url)) {
			root.addContent(url);
		}
		Element furl = (Element)rBriretiaUrl.selectSingleNode(doc);
		if (root.removeContent(furl)) {
			root.addContent(furl);
		}

		Element ni = (Element)rNoteInfo.selectSingleNode(doc);
		if (document_section.removeContent(ni)) {
			document_section.addContent(ni);
		}

		// marker counts _FILE elements already moved, so three files land at indices 0, 1 and 2 in
		// their original order.
		int marker = 0;
		for (Object o : rFile.selectNodes(doc)) {
			Element el = (Element)o;
			if (document_section.removeContent(el)) {
				document_section.addContent(marker, el);
				marker += 1;
			}
		}

		Element body = (Element)rBody.selectSingleNode(doc);
		if (document_section.removeContent(body)) {
			// Done last, so body ends up ahead of the _FILE elements just placed at the front.
			document_section.addContent(0, body);
		}
	}
}
