/*
 * Reads a search results summary holding the total match count and the current start and end
 * positions, either by pulling XML events or from a key-value map. fromXmlEventReader gathers the
 * summary's child element texts into a map keyed by local name, then passes that map to fromMap,
 * which parses the three integers into an immutable holder.
 */
package com.briretia.common.padre;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class ResultSummary {

    private final Integer totalMatching;
    private final Integer startResult;
    private final Integer endResult;

    public ResultSummary(Integer totalMatching, Integer startResult, Integer endResult) {
        this.totalMatching = totalMatching;
        this.startResult = startResult;
        this.endResult = endResult;
    }

    public Integer getTotalMatching() {
        return totalMatching;
    }

    public Integer getStartResult() {
        return startResult;
    }

    public Integer getEndResult() {
        return endResult;
    }

    public static ResultSummary fromXmlEventReader(XMLEventReader xmlEventReader) {

        XMLEvent xmlEvent;

        try {
            while (xmlEventReader.hasNext()) {
                xmlEvent = xmlEventReader.nextEvent();
                // The local name is matched by suffix, so collection starts at the first element
                // whose name ends in "results_summary"; every event before it is discarded.
                if (xmlEvent.isStartElement() && xmlEvent.asStartElement().getName().getLocalPart().endsWith("results_summary")) {
                    Map<String, String> data = new HashMap<String, String>();
                    while ((xmlEvent = xmlEventReader.nextEvent()) != null) {
                        if (xmlEvent.isStartElement()) {
                            String key = xmlEvent.asStartElement().getName().getLocalPart();
                            // getElementText consumes the child's text and its end tag, so the
                            // next end element seen is the summary's own closing tag; a child with
                            // nested elements makes it throw.
                            String value = xmlEventReader.getElementText();
                            data.put(key, value);
                        } else if (xmlEvent.isEndElement()){
                            return ResultSummary.fromMap(data);
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        // No results summary found
        return null;
    }

    public static ResultSummary fromMap(Map<String, String> data) {
        // A missing key passes null to Integer.valueOf, which throws NumberFormatException; for
        // example total_matching "120", currstart "11" and currend "20" yield 120, 11 and 20.
        Integer totalMatching     = Integer.valueOf(data.get("total_matching"));
        Integer startResult       = Integer.valueOf(data.get("currstart"));
        Integer endResult         = Integer.valueOf(data.get("currend"));
        return new ResultSummary(totalMatching, startResult, endResult);
    }

}
