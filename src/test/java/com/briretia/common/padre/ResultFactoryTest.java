/*
 * Checks that ResultFactory builds the same kind of Result from each of its sources: a JDOM
 * element, a StAX event or stream reader, a map of field names, and a line reader. RESULT is one
 * result element shared by these tests, and the packet test puts two copies inside a result
 * packet. The two readers are pulled one result at a time until they return null. Each md element
 * becomes a metadata key made of md_ and its f attribute, and a date that can't be parsed is left
 * as null.
 */
package com.briretia.common.padre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.briretia.common.padre.utils.ResultFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import java.util.Calendar;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ResultFactoryTest {

    /**
     * The two md elements, with f="j" and f="a", must show up as the metadata keys md_j and md_a.
     */
    static final String RESULT = "<result>\n<rank>1</rank>\n<score>950</score>\n<title>Annual report</title>\n"
        + "<collection>news</collection>\n<component>0</component>\n<live_url>http://example.org/a.html</live_url>\n"
        + "<summary>The report</summary>\n<cache_url>/cache?doc=a</cache_url>\n<date>2026-12-17</date>\n"
        + "<filesize>2048</filesize>\n<filetype>html</filetype>\n<tier>1</tier>\n<docnum>7</docnum>\n"
        + "<md f=\"j\">child-1</md>\n<md f=\"a\">Jane</md>\n</result>\n";

    @Test
    public void jdomElementGivesAResultWithMetadataAndDate() throws Exception {
        Element e = new SAXBuilder().build(new StringReader(RESULT)).getRootElement();
        Result r = ResultFactory.fromJdomElement(e);
        assertEquals("http://example.org/a.html", r.getLiveUrl());
        assertEquals("child-1", r.getMetaData().get("md_j"));
        assertEquals("Jane", r.getMetaData().get("md_a"));
        Calendar c = Calendar.getInstance();
        c.setTime(r.getDate());
        assertEquals(2026, c.get(Calendar.YEAR));
        // Calendar months count from zero, so the date 2026-12-17 gives the month DECEMBER, which
        // is 11.
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(Integer.valueOf(7), r.getDocumentNumber());
    }

    @Test
    public void staxReadersKeepTheMetadataAndTheSummary() throws Exception {
        String packet = "<PADRE_result_packet><results_summary><total_matching>2</total_matching>"
            + "<currstart>1</currstart><currend>2</currend></results_summary><results>" + RESULT
            + RESULT.replace("child-1", "child-2") + "</results></PADRE_result_packet>";
        XMLInputFactory f = XMLInputFactory.newInstance();
        XMLEventReader events = f.createXMLEventReader(new StringReader(packet));
        // The summary is read first from the same event reader, which leaves it at the results for
        // the calls below.
        ResultSummary summary = ResultSummary.fromXmlEventReader(events);
        assertEquals(Integer.valueOf(2), summary.getTotalMatching());
        assertEquals(Integer.valueOf(1), summary.getStartResult());
        assertEquals("child-1", ResultFactory.fromXmlEventReader(events).getMetaData().get("md_j"));
        assertEquals("child-2", ResultFactory.fromXmlEventReader(events).getMetaData().get("md_j"));
        // After the second result the reader returns null, not an exception.
        assertNull(ResultFactory.fromXmlEventReader(events));

        // A fresh stream reader starts at the top of the packet, so fromXmlStreamReader must
        // itself skip the summary to reach the first result.
        XMLStreamReader stream = f.createXMLStreamReader(new StringReader(packet));
        Result first = ResultFactory.fromXmlStreamReader(stream);
        assertEquals("Jane", first.getMetaData().get("md_a"));
        assertEquals("child-1", first.getMetaData().get("md_j"));
        assertEquals("child-2", ResultFactory.fromXmlStreamReader(stream).getMetaData().get("md_j"));
        assertNull(ResultFactory.fromXmlStreamReader(stream));
    }

    @Test
    public void mapAndRawReaderGiveTheSameFields() throws Exception {
        Map<String, String> data = new HashMap<>();
        for (String f : new String[] {"rank", "score", "component", "filesize", "tier", "docnum"}) {
            // These six numeric fields are each given a parsable value.
            data.put(f, "3");
        }
        data.put("live_url", "http://example.org/m");
        data.put("md_j", "child");
        // A key that is neither a known field nor md_-prefixed is dropped, so the metadata holds
        // only md_j.
        data.put("other", "dropped");
        Result fromMap = ResultFactory.fromMap(data);
        assertEquals("http://example.org/m", fromMap.getLiveUrl());
        assertEquals(Collections.singletonMap("md_j", "child"), fromMap.getMetaData());
        try {
            // Without rank, fromMap throws NumberFormatException, so rank has no default value.
            data.remove("rank");
            ResultFactory.fromMap(data);
            fail("rank is required");
        } catch (NumberFormatException expected) {
        }

        // The raw reader is given a "<results>" line first, then the result lines.
        Result raw = ResultFactory.fromReader(new BufferedReader(new StringReader("<results>\n" + RESULT)));
        assertEquals("http://example.org/a.html", raw.getLiveUrl());
        assertEquals("The report", raw.getSummary());
        assertEquals(Integer.valueOf(2048), raw.getFileSize());
        // A results block with no result in it gives null.
        assertNull(ResultFactory.fromReader(new BufferedReader(new StringReader("<results></results>"))));
    }

    @Test
    public void unparsableDateIsLeftNull() throws Exception {
        Element e = new SAXBuilder().build(new StringReader(RESULT.replace("2026-12-17", "yesterday"))).getRootElement();
        assertNull(ResultFactory.fromJdomElement(e).getDate());
    }
}
