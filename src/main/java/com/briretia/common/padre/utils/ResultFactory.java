package com.briretia.common.padre.utils;

import com.briretia.common.padre.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Element;

/**
 * Peforms the conversion from various types of result objects to a Result.
 *
 */
public class ResultFactory {

    /**
     * Create a Result object from a JdDOM object
     * @param element JDOM element containing a Result
     * @return a Result object with data from elements
     */
    public static Result fromJdomElement(Element element) {
        // Main fields
        Integer rank             = Integer.valueOf(element.getChildText("rank"));
        // getChildText returns null for an absent child, so a missing rank, score, component,
        // filesize, tier or docnum throws NumberFormatException.
        Integer score            = Integer.valueOf(element.getChildText("score"));
        String title             = element.getChildText("title");
        String collection        = element.getChildText("collection");
        Integer component        = Integer.valueOf(element.getChildText("component"));
        String liveUrl           = element.getChildText("live_url");
        String summary           = element.getChildText("summary");
        String cacheUrl          = element.getChildText("cache_url");
        String dateString        = element.getChildText("date");
        Date date = null;
        try {
            // A missing or unparsable date, including a null string, is caught and leaves date
            // null.
            date = Result.PADRE_DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
            // Fine, date will be null in the Result
        }
        // Additional fields
        Integer fileSize         = Integer.valueOf(element.getChildText("filesize"));
        String fileType          = element.getChildText("filetype");
        Integer tier             = Integer.valueOf(element.getChildText("tier"));
        Integer documentNumber   = Integer.valueOf(element.getChildText("docnum"));
        // Metadata
        HashMap<String, String> metadataMap = new HashMap<String, String>();
        List metadata = element.getChildren("md");
        Iterator<Element> it = metadata.iterator();
        while (it.hasNext()) {
           Element md = it.next();
           // Every "md" element must carry an "f" attribute, or getAttribute returns null here.
           // Keys become "md_" plus the attribute value, and a repeated class keeps the last
           // value.
           String metadataClass = md.getAttribute("f").getValue();
           metadataMap.put("md_" + metadataClass, md.getText());
        }
        return new Result(rank, score, title, collection, component, liveUrl, summary, cacheUrl, date, fileSize, fileType, tier, documentNumber, metadataMap);
    }

    /**
     * Create a Result from a Map
     * @param data Map of strings with values for a result
     * @return A Result object filled with the data contained into the supplied Map
     */
    public static Result fromMap(Map<String, String> data) {
        // Main fields
        Integer rank             = Integer.valueOf(data.get("rank"));
        // The same numeric keys as in fromJdomElement are required, for the same
        // NumberFormatException reason.
        Integer score            = Integer.valueOf(data.get("score"));
        String title             = data.get("title");
        String collection        = data.get("collection");
        Integer component        = Integer.valueOf(data.get("component"));
        String liveUrl           = data.get("live_url");
        String summary           = data.get("summary");
        String cacheUrl          = data.get("cache_url");
        String dateString        = data.get("date");
        Date date = null;
        try {
            date = Result.PADRE_DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
            // Fine, date will be null in the Result
        }
        // Additional fields
        Integer fileSize         = Integer.valueOf(data.get("filesize"));
        String fileType          = data.get("filetype");
        Integer tier             = Integer.valueOf(data.get("tier"));
        Integer documentNumber   = Integer.valueOf(data.get("docnum"));
        // Metadata
        HashMap<String, String> metadataMap = new HashMap<String, String>();
        // Only "md_" keys are copied, with the prefix kept, so the keys have the same form as in
        // fromJdomElement.
        for (String key: data.keySet()) {
            if (key.startsWith("md_")) {
                metadataMap.put(key, data.get(key));
            }
        }
        return new Result(rank, score, title, collection, component, liveUrl, summary, cacheUrl, date, fileSize, fileType, tier, documentNumber, metadataMap);
    }

    /**
     * Create a Result object from a raw result as generated by PADRE from a BufferedReader.
     * Lines are skipped until the "&lt;result&gt;" XML tag is found.
     * Deprecated, use class fromXmlEventReader instead.
     * @param reader A BufferedReader
     * @return The Result object filled with the data extracted from the reader
     */
    @Deprecated
    public static Result fromReader(BufferedReader reader) {
        try {
            // We want to find <result>, however this may no
            // be the first line, e.g. if result=2+
            String line = reader.readLine();
            // Skips lines until one contains "<result>"; if the reader runs out first, null is
            // returned.
            while (line != null && !line.contains("<result>")) {
                line = reader.readLine();
            }
            if (line == null) {
                return null;
            }
            // From here each field is read from its own line in this fixed order. A reordered or
            // absent line makes extractString throw, and a line returned as null gives a
            // NullPointerException.
            Integer rank             = extractInteger("rank", reader.readLine());
            Integer score            = extractInteger("score", reader.readLine());
            String title             = extractString("title", reader.readLine());
            String collection        = extractString("collection", reader.readLine());
            Integer component        = extractInteger("component", reader.readLine());
            String liveUrl           = extractString("live_url", reader.readLine());
            // Summary may span multiline, we are just looking
            // for the opening tag here.
            line                     = reader.readLine();
            // If the reader ends before a "<summary>" line, line becomes null and contains()
            // throws.
            while (!line.contains("<summary>")) {
                line = reader.readLine();
            }
            // extractString sees only this line, so the closing summary tag must be on it as well.
            String summary           = extractString("summary", line);
            String cacheUrl          = extractString("cache_url", reader.readLine());

            String dateString        = extractString("date", reader.readLine());
            Date date = null;
            try {
                date = Result.PADRE_DATE_FORMAT.parse(dateString);
            } catch (Exception e) {
                // Fine, date will be null in the Result
            }
            // Additional fields
            Integer fileSize         = extractInteger("filesize", reader.readLine());
            String fileType          = extractString("filetype", reader.readLine());
            Integer tier             = extractInteger("tier", reader.readLine());
            Integer documentNumber   = extractInteger("docnum", reader.readLine());
            // Metadata
            HashMap<String, String> metadataMap = new HashMap<String, String>();
            // This path never reads metadata, so the map is always empty.
            return new Result(rank, score, title, collection, component, liveUrl, summary, cacheUrl, date, fileSize, fileType, tier, documentNumber, metadataMap);

        } catch (IOException e) {
            // Fail fast...
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a Result object from an XMLEventReader.
     * @param xmlEventReader An XMLEventReader containing a Result object
     * @return a Result object corresponding to the content of the XMLEventReader
     */
    public static Result fromXmlEventReader(XMLEventReader xmlEventReader) {
        XMLEvent xmlEvent;
        try {
            while (xmlEventReader.hasNext()) {
                xmlEvent = xmlEventReader.nextEvent();
                // Matches any start element whose local name ends in "result". Its children must
                // hold text only, as getElementText throws on nested elements.
                if (xmlEvent.isStartElement() && xmlEvent.asStartElement().getName().getLocalPart().endsWith("result")) {
                    Map<String, String> data = new HashMap<String, String>();
                    // Each getElementText call leaves the reader past the child's end tag, so the
                    // first end element here closes the matched element.
                    while ((xmlEvent = xmlEventReader.nextEvent()) != null) {
                        if (xmlEvent.isStartElement()) {
                            String key = xmlEvent.asStartElement().getName().getLocalPart();
                            if ("md".equals(key)) {
                                key = "md_" + xmlEvent.asStartElement().getAttributeByName(new QName("f")).getValue();
                            }
                            String value = xmlEventReader.getElementText();
                            data.put(key, value);
                        } else if (xmlEvent.isEndElement()){
                            return ResultFactory.fromMap(data);
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        // No result found
        return null;
    }

    /**
     * Creates a Result object from an XMLStreamReader.
     *
     * @param xmlStreamReader An XMLStreamReader containing a Result object
     * @return a Result object corresponding to the content of the XMLStreamReader, or
     * null if the XMlStreamReader contains no more Result.
     */
    public static Result fromXmlStreamReader(XMLStreamReader xmlStreamReader) {

        try {
            int eventType;
            while (xmlStreamReader.hasNext()) {
                eventType = xmlStreamReader.next();
                // QName.toString() yields "{namespace}local" for namespaced names, so only an
                // un-namespaced "result" element matches.
                if (eventType == XMLEvent.START_ELEMENT && xmlStreamReader.getName().toString().equals("result")) {
                    Map<String, String> data = new HashMap<String, String>();
                    // nextTag skips whitespace and comments but throws on other text between tags.
                    // The loop stops at the result's own end tag, because getElementText leaves
                    // the cursor on each child's end tag.
                    while (xmlStreamReader.nextTag() != XMLEvent.END_ELEMENT) {
                        if (xmlStreamReader.isStartElement()) {
                            String name = xmlStreamReader.getName().toString();
                            if ("md".equals(name)) {
                                name = "md_" + xmlStreamReader.getAttributeValue(null, "f");
                            }
                            String value = xmlStreamReader.getElementText();
                            data.put(name, value);
                        }
                    }
                    return ResultFactory.fromMap(data);
                }
            }
            // Null signals an exhausted stream, so callers can call repeatedly until null to read
            // every result.
            return null;
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extract an integer from a raw result field
     * @param tagName XML tag name containing the data
     * @param data Raw data fetched from PADRE
     * @return The extracted integer
     */
    private static Integer extractInteger(String tagName, String data) {
        // Integer.valueOf rejects padding: "<rank> 3</rank>" throws NumberFormatException.
        return Integer.valueOf(extractString(tagName, data));
    }

    /**
     * Extract the content of a raw XML field
     * @param tagName XML tag name containing the data
     * @param data Raw data fetched from PADRE
     * @return The extracted data
     */
    private static String extractString(String tagName, String data) {
        // The first occurrence of each tag is used, so extractString("rank", "<rank>3</rank>")
        // gives "3". The asserts run only with -ea. Without them, a missing closing tag gives
        // endIndex -1 and substring throws StringIndexOutOfBoundsException.
        String prefix = "<" + tagName + ">";
        String suffix = "</" + tagName + ">";
        assert(data.contains(prefix));
        assert(data.contains(suffix));

        int startIndex = data.indexOf(prefix);
        int endIndex = data.indexOf(suffix);

        String result = data.substring(startIndex + prefix.length(), endIndex);
        return result;
    }

}
