/*
 * Tests the record stores a collection config hands out: the XML stores chosen by configuration
 * (flat file, in memory, database bundle and one that asks the query processor for children to
 * delete) and the raw byte stores built by RawBytesStoreFactory, including a WARC store written
 * offline and read live. Each test builds a throwaway search home with one collection named db
 * through collection, then adds, reads, deletes and empties records through the Store interface.
 */
package com.briretia.common.io.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briretia.common.SearchHome;
import com.briretia.common.Xml;
import com.briretia.common.config.Config;
import com.briretia.common.config.NoOptionsConfig;
import com.briretia.common.io.store.bytes.RawBytesStoreFactory;
import com.briretia.common.io.store.bytes.WarcFileStore;
import com.briretia.common.io.store.xml.DatabaseBundleStore;
import com.briretia.common.io.store.xml.FlatFileStore;
import com.briretia.common.io.store.xml.FolderDeletionWithPadreStore;
import com.briretia.common.io.store.xml.InMemoryStore;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class StoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public SearchHome.Restore restore = new SearchHome.Restore();

    /**
     * Creates the search home in the temporary folder with the given config lines and makes both
     * live and offline data folders, since stores for either view are requested.
     */
    Config collection(String... cfg) throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), "db", cfg);
        for (String view : new String[] {"live/data", "offline/data"}) {
            new File(sh, "data/db/" + view).mkdirs();
        }
        return new NoOptionsConfig(sh, "db");
    }

    static XmlRecord record(String key, String title) throws Exception {
        return new XmlRecord(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<db_record><title>" + title + "</title><briretia_url>http://db/" + key + "</briretia_url></db_record>"))), key);
    }

    static String title(XmlRecord r) {
        return Xml.valueInField(r.getContent(), "title");
    }

    @Test
    public void xmlStoreFactoryGivesTheConfiguredStore() throws Exception {
        Config config = collection();
        // With no store setting the collection gives a FlatFileStore, and records added through
        // the offline view must not appear in the live one.
        Store<XmlRecord> flat = config.getXmlStore("live");
        assertTrue(flat instanceof FlatFileStore);
        config.getXmlStore("offline").add(record("k0", "Offline"));
        assertNull(flat.get("k0"));
        flat.add(record("k1", "One"));
        assertEquals("One", title(flat.get("k1")));
        assertFalse(flat.isEmpty());
        flat.empty();
        assertTrue(flat.isEmpty());
        assertNull(flat.get("k1"));

        // connector.store.class names the store class to build.
        Store<XmlRecord> memory = collection("connector.store.class=" + InMemoryStore.class.getName()).getXmlStore();
        assertTrue(memory instanceof InMemoryStore);
        memory.add(record("k2", "Two"));
        assertEquals("Two", title(memory.get("k2")));
        memory.delete("k2");
        assertNull(memory.get("k2"));
    }

    /**
     * A class that is not a store must be refused with UnsupportedOperationException.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void unknownXmlStoreClassIsRefused() throws Exception {
        collection("connector.store.class=java.lang.String").getXmlStore();
    }

    @Test
    public void databaseBundleStoreKeepsRecordsAcrossFlushesAndEmpties() throws Exception {
        Config config = collection("db.bundle_storage_enabled=true");
        Store<XmlRecord> store = config.getXmlStore();
        assertTrue(store instanceof DatabaseBundleStore);
        assertTrue(store.isEmpty());
        store.add(record("r1", "First"));
        store.flush();
        assertFalse(store.isEmpty());
        assertEquals("First", title(store.get("r1")));

        // A store freshly obtained from the same config must see what the first one flushed.
        Store<XmlRecord> reopened = config.getXmlStore();
        assertFalse(reopened.isEmpty());
        assertEquals("First", title(reopened.get("r1")));
        reopened.empty();
        assertTrue(reopened.isEmpty());
        assertNull(reopened.get("r1"));
        reopened.add(record("r2", "Second"));
        reopened.flush();
        assertEquals("Second", title(reopened.get("r2")));
        assertEquals("Second", title(config.getXmlStore().get("r2")));
        // Emptying an already empty store must not fail.
        reopened.empty();
        reopened.empty();
        assertTrue(reopened.isEmpty());
    }

    @Test
    public void padreStoreDeletesTheChildrenTheQueryProcessorReports() throws Exception {
        Config config = collection("connector.store.class=" + FolderDeletionWithPadreStore.class.getName());
        // The padre-sw binary is copied from the real SEARCH_HOME into the temporary install,
        // which the install-dir property then points at.
        FileUtils.copyFile(new File(System.getenv("SEARCH_HOME"), "bin/padre-sw"), new File(tmp.getRoot(), "bin/padre-sw"));
        new File(tmp.getRoot(), "bin/padre-sw").setExecutable(true);
        System.setProperty(Config.SYSPROP_INSTALL_DIR, tmp.getRoot().getPath());
        // In this index c1 and c2 carry g=parent while other carries g=else, so deleting parent
        // must also remove c1 and c2 and leave other.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "data/db/live/idx/index"),
            "http://db/parent\tj=parent\nhttp://db/c1\tg=parent\tj=c1\nhttp://db/c2\tg=parent\tj=c2\nhttp://db/other\tg=else\tj=other\n", "UTF-8");
        Store<XmlRecord> store = config.getXmlStore("live");
        for (String key : new String[] {"parent", "c1", "c2", "other"}) {
            store.add(record(key, key));
        }
        store.delete("parent");
        assertNull(store.get("parent"));
        assertNull(store.get("c1"));
        assertNull(store.get("c2"));
        assertEquals("other", title(store.get("other")));
    }

    @Test
    public void bytesFlatFileStoreKeepsBinaryAndFilteredRecords() throws Exception {
        // The default raw byte store must be opened before use.
        Store<RawBytesRecord> store = new RawBytesStoreFactory(collection()).newStoreForDataRoot();
        store.open();
        assertTrue(store.isEmpty());
        byte[] png = new byte[4096];
        new Random(3).nextBytes(png);
        Map<String, String> meta = new HashMap<>();
        meta.put("Content-Type", "image/png");
        // The key without an extension is deleted and re-added with .png, and both forms are
        // accepted.
        store.add(new RawBytesRecord(png, "images/logo"), meta, new StoreHints().withFiltered(false));
        assertFalse(store.isEmpty());
        store.delete("images/logo");
        store.add(new RawBytesRecord(png, "images/logo.png"), meta, new StoreHints().withFiltered(false));
        assertArrayEquals(png, store.get("images/logo.png").getContent());
        assertEquals("image/png", store.getMetadata("images/logo.png").get("Content-Type"));

        // Filtered content is written as ISO-8859-1 bytes and compared after trim; its metadata
        // keeps the Content-Type that was passed in.
        store.add(new RawBytesRecord("<html>filtered caf\u00e9</html>".getBytes("ISO-8859-1"), "docs/report.pdf"), meta, new StoreHints().withFiltered(true));
        assertEquals("<html>filtered caf\u00e9</html>", new String(store.get("docs/report.pdf").getContent(), "ISO-8859-1").trim());
        assertEquals("image/png", store.getMetadata("docs/report.pdf").get("Content-Type"));

        // isEmpty turns true only once both remaining keys are deleted, and a deleted key then
        // gives null for content and metadata.
        store.delete("images/logo.png");
        assertFalse(store.isEmpty());
        store.delete("docs/report.pdf");
        assertTrue(store.isEmpty());
        assertNull(store.get("images/logo.png"));
        assertNull(store.get("docs/report.pdf"));
        assertNull(store.getMetadata("images/logo.png"));
    }

    @Test
    public void warcFileStoreIsWrittenOfflineAndReadLive() throws Exception {
        Config config = collection("filecopy.store_class=" + WarcFileStore.class.getName(), "filecopy.max_files_stored=100");
        RawBytesStoreFactory factory = new RawBytesStoreFactory(config);
        Store<RawBytesRecord> offline = factory.newStoreForDataRoot();
        offline.open();
        assertTrue(offline.isEmpty());
        // 150000 random bytes stand in for a large binary file, stored under a URL with a space in
        // it.
        byte[] pdf = new byte[150000];
        new Random(5).nextBytes(pdf);
        Map<String, String> meta = new HashMap<>();
        meta.put("X-Source", "share");
        offline.add(new RawBytesRecord(pdf, "file://server/share/annual report.pdf"), meta, new StoreHints());
        assertFalse(offline.isEmpty());
        offline.add(new RawBytesRecord("plain".getBytes(), "file://server/share/a.txt"));
        // Closing writes out the WARC file and checkpoint that are then moved from offline to
        // live.
        offline.close();

        File root = config.getCollectionRoot();
        FileUtils.moveFile(new File(root, "offline/data/briretia-filecopy.warc"), new File(root, "live/data/briretia-filecopy.warc"));
        FileUtils.moveDirectory(new File(root, "offline/checkpoint"), new File(root, "live/checkpoint"));
        // The live store must find every record, its metadata and null for a key never added.
        Store<RawBytesRecord> live = factory.newStoreForView("live");
        live.open();
        assertFalse(live.isEmpty());
        assertArrayEquals(pdf, live.get("file://server/share/annual report.pdf").getContent());
        assertEquals("share", live.getMetadata("file://server/share/annual report.pdf").get("X-Source"));
        assertArrayEquals("plain".getBytes(), live.get("file://server/share/a.txt").getContent());
        assertNull(live.get("file://server/share/none.txt"));
        live.close();
    }

    @Test
    public void warcFileStoreOfflineModeIgnoresCase() throws Exception {
        Config config = collection("filecopy.store_class=" + WarcFileStore.class.getName(), "filecopy.max_files_stored=100");
        // A view named Offline with a capital O must still write the WARC file and a complete
        // checkpoint index under Offline.
        new File(config.getCollectionRoot(), "Offline/data").mkdirs();
        Store<RawBytesRecord> store = new RawBytesStoreFactory(config).newStoreForView("Offline");
        store.open();
        store.add(new RawBytesRecord("x".getBytes(), "file://server/x.txt"));
        store.close();
        File checkpoint = new File(config.getCollectionRoot(), "Offline/checkpoint");
        // The index is restored from the checkpoint, pointed at the WARC file and its disk cache,
        // and must list the stored URL.
        WarcIndex index = WarcIndexBase.restoreRelocate(new File(checkpoint, "warc_index_file").getPath(),
            new File(config.getCollectionRoot(), "Offline/data/briretia-filecopy.warc").getPath(),
            new File(checkpoint, "DiskCache.cache").getPath());
        index.openIndex();
        assertTrue(index.isComplete());
        assertTrue(index.contains("file://server/x.txt"));
        index.closeIndex();
    }
}
