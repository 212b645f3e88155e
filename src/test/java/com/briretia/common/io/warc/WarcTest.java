package com.briretia.common.io.warc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briretia.common.io.warc.WarcConstants.CompressionType;
import com.briretia.common.io.warc.content.HttpWarcContentHandler;
import com.briretia.common.io.warc.index.AtomicWarcIndex;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.io.warc.index.WarcIndexLookupEntry;
import com.briretia.common.io.warc.record.BaseWarcRecord;
import com.briretia.common.io.warc.utils.WarcIndexBuilder;
import com.briretia.common.io.warc.utils.WarcMerger;
import com.briretia.common.io.warc.utils.WarcToMirror;
import com.briretia.common.io.warc.utils.WarcUrlContent;
import com.briretia.common.utils.DiskCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarcTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String A = "http://example.org/a.html";
    static final String B = "http://example.org/b.html";
    static final String C = "http://example.org/c.html";
    static final String BIN = "http://example.org/data.bin";

    /** Runs a program's main and returns what it printed. */
    static byte[] run(Runnable main) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toByteArray();
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    static List<WarcEntry> readAll(File file) throws Exception {
        WarcFile wf = new WarcFile(file);
        wf.openWarcFile();
        List<WarcEntry> entries = new ArrayList<>();
        for (WarcEntry e = wf.readEntry(); e != null; e = wf.readEntry()) {
            entries.add(e);
        }
        wf.closeWarcFile();
        return entries;
    }

    @Test
    public void indexBuilderAndUrlContentFindEveryRecord() throws Exception {
        for (CompressionType compression : new CompressionType[] {CompressionType.none, CompressionType.contentonly}) {
            String warc = WarcFiles.write(tmp.newFile(compression + ".warc"), compression, A, BIN, "http://example.org/with space.html").getPath();
            String idx = path(compression + ".idx");
            String cache = path(compression + ".cache");
            run(() -> WarcIndexBuilder.main(new String[] {idx, cache, "1000", "65536", "4", warc}));
            byte[] a = run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, A}));
            assertTrue(new String(a), new String(a).contains("<title>Page " + A + "</title>"));
            byte[] bin = run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, BIN}));
            assertArrayEquals(compression.toString(), WarcFiles.http("application/octet-stream", WarcFiles.BINARY), bin);
            String spaced = new String(run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, "http://example.org/with space.html"})));
            assertTrue(spaced, spaced.contains("Page http://example.org/with space.html"));
            String missing = new String(run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, C})));
            assertTrue(missing, missing.startsWith("Record not found"));
        }
    }

    @Test
    public void mergerSkipsDuplicatesAndKeepsDates() throws Exception {
        for (String dest : new String[] {"merged.warc", "merged.warc.gz"}) {
            String first = WarcFiles.write(tmp.newFile(dest + "-1.warc"), CompressionType.contentonly, A, B).getPath();
            String stored = readAll(new File(first)).get(0).getField("WARC-Date");
            Thread.sleep(1100);
            String second = WarcFiles.write(tmp.newFile(dest + "-2.warc"), CompressionType.none, B, C, C, BIN).getPath();
            String merged = path(dest);
            String idx = path(dest + ".idx");
            String cache = path(dest + ".cache");
            String log = new String(run(() -> WarcMerger.main(new String[] {"merge-1", merged, idx, cache, "1000", first, second})));
            assertTrue(log, log.contains("Not adding duplicate entry: " + B));
            assertTrue(log, log.contains("Not adding duplicate entry: " + C));
            List<WarcEntry> entries = readAll(new File(merged));
            assertEquals(dest, 4, entries.size());
            assertEquals(A, entries.get(0).getField("WARC-Target-URI"));
            assertEquals(stored, entries.get(0).getField("WARC-Date"));
            assertArrayEquals(WarcFiles.http("application/octet-stream", WarcFiles.BINARY), entries.get(3).getContent());
            String c = new String(run(() -> WarcUrlContent.main(new String[] {idx, merged, cache, C})));
            assertTrue(dest + ": " + c, c.contains("Page " + C));
        }
    }

    @Test
    public void warcToMirrorWritesEachRecord() throws Exception {
        String warc = WarcFiles.write(tmp.newFile("m.warc"), CompressionType.contentonly, A, B).getPath();
        File mirror = tmp.newFolder("mirror");
        WarcToMirror.main(new String[] {"-input", warc, "-output", mirror.getPath()});
        File a = new File(mirror, "http/example.org/a.html");
        assertTrue(FileUtils.readFileToString(a, "UTF-8").contains("<p>Page " + A + "</p>"));
        assertTrue(new File(mirror, "http/example.org/b.html").isFile());
    }

    @Test
    public void indexedFileWithCheckpointsIsRestoredAndLookedUp() throws Exception {
        File warc = tmp.newFile("indexed.warc");
        File idx = new File(path("indexed.idx"));
        WarcFile wf = new WarcFile(warc, WarcConstants.OPEN_WRITE, CompressionType.contentonly);
        WarcIndex index = new WarcIndexLookup(new DiskCache(path("indexed.cache"), 1000, true), idx, CompressionType.contentonly);
        assertTrue(wf.createIndexedWarcFile(index, "indexed", null, 1, 0, null, 0, null));
        for (String url : new String[] {A, B, BIN}) {
            WarcEntry e = wf.buildWarcEntry(WarcConstants.RecordType.response, url);
            e.setContent(url.equals(BIN) ? WarcFiles.http("application/octet-stream", WarcFiles.BINARY) : WarcFiles.page(url));
            assertTrue(wf.addIndexedEntry(e));
        }
        SimpleDateFormat now = new SimpleDateFormat("yyyy-M-d-H");
        now.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(wf.getWarcInfoId(), wf.getWarcInfoId().startsWith("indexed-" + now.format(new Date()) + "-"));
        wf.closeWarcFile();
        index.closeIndex();

        WarcIndex restored = WarcIndexBase.restoreRelocate(idx.getPath(), warc.getPath(), path("indexed.cache"));
        restored.openIndex();
        assertTrue(restored.contains(B));
        assertFalse(restored.contains(C));
        assertNotNull(restored.getIndexEntry(A));
        assertNull(restored.getIndexEntry(C));
        WarcEntry bin = restored.getEntry(BIN);
        HttpWarcContentHandler http = (HttpWarcContentHandler) bin.getContentHandler();
        assertEquals("application/octet-stream", http.getHttpHeaderField("content-type"));
        assertArrayEquals(WarcFiles.BINARY, http.getHttpContent());
        assertArrayEquals(WarcFiles.http("application/octet-stream", WarcFiles.BINARY),
            restored.getIndexEntry(BIN).getContent());
        restored.closeIndex();
    }

    @Test
    public void indexEntryContentIsReadAgainAfterRelease() throws Exception {
        String spaced = "http://example.org/with space.html";
        for (CompressionType compression : new CompressionType[] {CompressionType.none, CompressionType.contentonly}) {
            File warc = WarcFiles.write(tmp.newFile(compression + "-again.warc"), compression, A, BIN, spaced);
            WarcIndex index = new WarcFile(warc).buildIndex(new WarcIndexLookup(new DiskCache(path(compression + "-again.cache"), 100, true),
                new File(path(compression + "-again.idx")), compression));
            index.openIndex();
            for (String url : new String[] {A, BIN, spaced}) {
                WarcIndexLookupEntry entry = (WarcIndexLookupEntry) index.getIndexEntry(BaseWarcRecord.encodeUri(url));
                assertArrayEquals(compression + " " + url, WarcFiles.content(url), entry.getContent());
                entry.releaseContent();
                assertArrayEquals(compression + " " + url, WarcFiles.content(url), entry.getContent());
            }
            index.closeIndex();
        }
    }

    @Test(timeout = 60000)
    public void atomicBuildIndexLeavesNoCacheThreadRunning() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        File warc = WarcFiles.write(tmp.newFile("built.warc"), CompressionType.contentonly, A, B);
        WarcAtomicFile wf = new WarcAtomicFile(warc);
        wf.openWarcFile();
        AtomicWarcIndex index = new AtomicWarcIndex(new WarcIndexLookup(new DiskCache(path("built.cache"), 100, true),
            new File(path("built.idx")), CompressionType.contentonly));
        wf.buildIndex(index);
        index.openIndex();
        assertArrayEquals(WarcFiles.page("Page " + B), index.getEntry(B).getContent());
        wf.closeWarcFile();
        index.closeIndex();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("WarcIndexCacheManager")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test(timeout = 60000)
    public void buildIndexReadsHeadersWithHighBytes() throws Exception {
        File warc = tmp.newFile("plain.warc");
        WarcFile w = new WarcFile(warc, WarcConstants.OPEN_WRITE, CompressionType.none);
        w.createWarcFile();
        WarcEntry e = w.buildWarcEntry(WarcConstants.RecordType.response, A);
        e.setField("X-Title", "caf\u00e9 \u00ff");
        e.setContent(WarcFiles.page("first"));
        w.addEntry(e);
        WarcEntry f = w.buildWarcEntry(WarcConstants.RecordType.response, B);
        f.setContent(WarcFiles.http("application/octet-stream", WarcFiles.BINARY));
        w.addEntry(f);
        w.closeWarcFile();

        WarcFile reader = new WarcFile(warc);
        reader.setBuffers(4096, 2);
        WarcIndex index = reader.buildIndex(new WarcIndexLookup(new DiskCache(path("plain.cache"), 100, true),
            new File(path("plain.idx")), CompressionType.none), 1, 0, null);
        index.openIndex();
        assertEquals(3, index.size());
        assertArrayEquals(WarcFiles.page("first"), index.getEntry(A).getContent());
        assertArrayEquals(WarcFiles.http("application/octet-stream", WarcFiles.BINARY), index.getEntry(B).getContent());
        index.closeIndex();
    }

    @Test
    public void atomicFileAndIndexShareOneIndexedWarc() throws Exception {
        File warc = tmp.newFile("atomic.warc");
        WarcAtomicFile wf = new WarcAtomicFile(warc, WarcConstants.OPEN_WRITE, CompressionType.contentonly);
        AtomicWarcIndex index = new AtomicWarcIndex(new WarcIndexLookup(new DiskCache(path("atomic.cache"), 100, true),
            new File(path("atomic.idx")), CompressionType.contentonly));
        wf.createIndexedWarcFile(index, "atomic", null);
        WarcEntry e = wf.buildWarcEntry(WarcConstants.RecordType.response, A);
        e.setContent(WarcFiles.page("atomic"));
        assertTrue(wf.addIndexedEntry(e));
        wf.closeWarcFile();
        index.closeIndex();

        AtomicWarcIndex restored = WarcIndexBase.restoreRelocateAtomicIndex(path("atomic.idx"), warc.getPath(), path("atomic.cache"));
        restored.openIndex();
        assertTrue(restored.contains(A));
        assertArrayEquals(WarcFiles.page("atomic"), restored.getEntry(A).getContent());
        restored.closeIndex();
    }
}
