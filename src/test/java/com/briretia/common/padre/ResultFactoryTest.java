package com.briretia.common.padre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briretia.common.padre.utils.ResultFactory;

import java.io.StringReader;
import java.util.Calendar;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ResultFactoryTest {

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
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(Integer.valueOf(7), r.getDocumentNumber());
    }

    @Test
    public void unparsableDateIsLeftNull() throws Exception {
        Element e = new SAXBuilder().build(new StringReader(RESULT.replace("2026-12-17", "yesterday"))).getRootElement();
        assertNull(ResultFactory.fromJdomElement(e).getDate());
    }
}
