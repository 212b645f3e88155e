/*
 * Checks that a FlatFileStore over a temporary folder returns an added XML record by its key with
 * its fields intact, returns null for unknown keys, and is empty after the only record is deleted.
 */
package com.briretia.common.io.store.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briretia.common.Xml;
import com.briretia.common.io.store.XmlRecord;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FlatFileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The title is inserted as raw XML, so "&amp;" is parsed into "&", which the test expects to
     * read back.
     */
    static Document record(String url, String title) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<db_record><title>" + title + "</title><briretia_url>" + url + "</briretia_url></db_record>")));
    }

    @Test
    public void addedRecordIsReadBackAndDeleted() throws Exception {
        FlatFileStore store = new FlatFileStore(tmp.newFolder("store"));
        // The key contains a space and the title a non-ASCII letter, and both must survive a round
        // trip through the store.
        store.add(new XmlRecord(record("http://db/1", "Caf\u00e9 &amp; bar"), "key 1"));
        XmlRecord back = store.get("key 1");
        assertEquals("Caf\u00e9 & bar", Xml.valueInField(back.getContent(), "title"));
        assertEquals("http://db/1", Xml.valueInField(back.getContent(), "briretia_url"));
        // A field absent from the record gives null.
        assertNull(Xml.valueInField(back.getContent(), "missing"));
        assertNull(store.get("other"));
        store.delete("key 1");
        assertNull(store.get("key 1"));
        assertTrue(store.isEmpty());
    }
}
