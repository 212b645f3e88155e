/*
 * Exercises WARC writing, reading, indexing, merging and mirroring from end to end, using files
 * written by WarcFiles and checking what comes back out. The command-line mains run in this JVM
 * through run, which swaps System.out for a buffer so their output can be checked exactly, down to
 * single bytes. Index classes are also driven directly: they are built, closed, restored from disk
 * and queried, and their entries must compare and hash as equal when they describe the same
 * record. Every file lives in the per-test TemporaryFolder, and path gives names there that are
 * not yet created, for files a program or index makes itself.
 */
package com.briretia.common.io.warc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briretia.common.io.warc.WarcConstants.CompressionType;
import com.briretia.common.io.warc.content.HttpWarcContentHandler;
import com.briretia.common.io.warc.index.AtomicWarcIndex;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;
import com.briretia.common.io.warc.index.WarcIndexEntry;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.io.warc.index.WarcIndexLookupEntry;
import com.briretia.common.io.warc.index.WarcIndexTable;
import com.briretia.common.io.warc.record.BaseWarcRecord;
import com.briretia.common.io.warc.record.WarcInfoRecord;
import com.briretia.common.io.warc.record.WarcRecordDataFields;
import com.briretia.common.io.warc.record.WarcResourceRecord;
import com.briretia.common.io.warc.record.WarcResponseRecord;
import com.briretia.common.io.warc.utils.WarcIndexBuilder;
import com.briretia.common.io.warc.utils.WarcMerger;
import com.briretia.common.io.warc.utils.WarcToMirror;
import com.briretia.common.io.warc.utils.WarcUrlContent;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.Table;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WarcTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so a file name only has
     * to be unique within one test; newFile throws if the name is already taken.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A and B become HTML pages. C is left out of most files, so looking it up must fail. BIN ends
     * in .bin, so WarcFiles.content gives it the 200000-byte binary body.
     */
    static final String A = "http://example.org/a.html";
    static final String B = "http://example.org/b.html";
    static final String C = "http://example.org/c.html";
    static final String BIN = "http://example.org/data.bin";

    /** Runs a program's main and returns what it printed. */
    static byte[] run(Runnable main) {
        // The main's output is collected as raw bytes, not text, so a binary record printed by a
        // program can be compared byte for byte with what was written.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real stream is kept so the finally block can put it back even if main throws;
        // otherwise later output, from JUnit too, would go into a buffer nobody reads.
        PrintStream old = System.out;
        // Autoflush pushes each println through to the buffer, so no text is still held in the
        // PrintStream when toByteArray is called.
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toByteArray();
    }

    /**
     * Only builds a name under the temp folder and creates nothing, so a program that creates its
     * own index or cache file starts with no file at that path.
     */
    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Reads records in file order until readEntry returns null. The merger test relies on that
     * order when it picks entries by position.
     */
    static List<WarcEntry> readAll(File file) throws Exception {
        WarcFile wf = new WarcFile(file);
        wf.openWarcFile();
        List<WarcEntry> entries = new ArrayList<>();
        // readEntry returning null is the only way this loop ends, so it marks the end of the
        // file.
        for (WarcEntry e = wf.readEntry(); e != null; e = wf.readEntry()) {
            entries.add(e);
        }
        wf.closeWarcFile();
        return entries;
    }

    @Test
    public void indexBuilderAndUrlContentFindEveryRecord() throws Exception {
        // Each compression type gets its own WARC, index and cache names, because newFile would
        // throw on a second file with the same name.
        for (CompressionType compression : CompressionType.values()) {
            String name = compression + (compression == CompressionType.all ? ".warc.gz" : ".warc");
            // The URL with a space checks that such a URL is indexed and can later be found again
            // by the same raw string.
            String warc = WarcFiles.write(tmp.newFile(name), compression, A, BIN, "http://example.org/with space.html").getPath();
            String idx = path(compression + ".idx");
            String cache = path(compression + ".cache");
            // The builder's printed log is thrown away; run is used here only to keep that log off
            // the console.
            run(() -> WarcIndexBuilder.main(new String[] {idx, cache, "1000", "65536", "4", warc}));
            byte[] a = run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, A}));
            assertTrue(new String(a), new String(a).contains("<title>Page " + A + "</title>"));
            byte[] bin = run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, BIN}));
            // For BIN the printed bytes must equal the full response exactly, HTTP head plus all
            // 200000 body bytes, so the program may add or change no byte.
            assertArrayEquals(compression.toString(), WarcFiles.http("application/octet-stream", WarcFiles.BINARY), bin);
            String spaced = new String(run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, "http://example.org/with space.html"})));
            assertTrue(spaced, spaced.contains("Page http://example.org/with space.html"));
            String missing = new String(run(() -> WarcUrlContent.main(new String[] {idx, warc, cache, C})));
            // A URL that was never written leads to a message starting with "Record not found",
            // not to an exception.
            assertTrue(missing, missing.startsWith("Record not found"));
        }
    }

    @Test
    public void mergerSkipsDuplicatesAndKeepsDates() throws Exception {
        // The same merge runs once for a plain destination name and once for a .warc.gz name.
        // Every file name is built from dest, so the two passes don't collide.
        for (String dest : new String[] {"merged.warc", "merged.warc.gz"}) {
            String first = WarcFiles.write(tmp.newFile(dest + "-1.warc"), CompressionType.contentonly, A, B).getPath();
            // The date A got when it was first written; the merged copy must keep it and not stamp
            // a new one.
            String stored = readAll(new File(first)).get(0).getField("WARC-Date");
            // Waiting more than a second means a date stamped during the merge would differ from
            // the stored one even at one-second resolution, so the date check below can tell the
            // two apart.
            Thread.sleep(1100);
            // B repeats a URL from the first input, and C repeats within this input, so duplicates
            // are tested both across inputs and inside one input.
            String second = WarcFiles.write(tmp.newFile(dest + "-2.warc"), CompressionType.none, B, C, C, BIN).getPath();
            String merged = path(dest);
            String idx = path(dest + ".idx");
            String cache = path(dest + ".cache");
            // The arguments are a name, the merged output, its index and cache, a number, and then
            // the inputs, which are merged in the order given.
            String log = new String(run(() -> WarcMerger.main(new String[] {"merge-1", merged, idx, cache, "1000", first, second})));
            assertTrue(log, log.contains("Not adding duplicate entry: " + B));
            assertTrue(log, log.contains("Not adding duplicate entry: " + C));
            List<WarcEntry> entries = readAll(new File(merged));
            // Six records go in, A and B then B, C, C and BIN. The second B and the second C are
            // skipped, which leaves A, B, C and BIN.
            assertEquals(dest, 4, entries.size());
            assertEquals(A, entries.get(0).getField("WARC-Target-URI"));
            assertEquals(stored, entries.get(0).getField("WARC-Date"));
            // Position 3 is BIN, so records keep input order, and the large binary body comes
            // through the merge intact.
            assertArrayEquals(WarcFiles.http("application/octet-stream", WarcFiles.BINARY), entries.get(3).getContent());
            // The index written during the merge must find C in the merged file through
            // WarcUrlContent.
            String c = new String(run(() -> WarcUrlContent.main(new String[] {idx, merged, cache, C})));
            assertTrue(dest + ": " + c, c.contains("Page " + C));
        }
    }

    @Test
    public void warcToMirrorWritesEachRecord() throws Exception {
        String warc = WarcFiles.write(tmp.newFile("m.warc"), CompressionType.contentonly, A, B).getPath();
        File mirror = tmp.newFolder("mirror");
        // WarcToMirror writes each record to a file under the output folder, nested by scheme,
        // host and path, so A ends up at http/example.org/a.html.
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
        // The lookup index keeps its entries through a DiskCache with room for 1000 entries and is
        // saved to idx. It is given the same compression type as the file.
        WarcIndex index = new WarcIndexLookup(new DiskCache(path("indexed.cache"), 1000, true), idx, CompressionType.contentonly);
        // The name "indexed" becomes the first part of the warcinfo id checked below; the call
        // returns true on success.
        assertTrue(wf.createIndexedWarcFile(index, "indexed", null, 1, 0, null, 0, null));
        for (String url : new String[] {A, B, BIN}) {
            WarcEntry e = wf.buildWarcEntry(WarcConstants.RecordType.response, url);
            e.setContent(url.equals(BIN) ? WarcFiles.http("application/octet-stream", WarcFiles.BINARY) : WarcFiles.page(url));
            // addIndexedEntry both writes the record and enters it in the index given to
            // createIndexedWarcFile.
            assertTrue(wf.addIndexedEntry(e));
        }
        // The pattern has no zero padding and uses GMT, so it matches the date and hour part of
        // the warcinfo id, for example 2026-1-5-9.
        SimpleDateFormat now = new SimpleDateFormat("yyyy-M-d-H");
        now.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(wf.getWarcInfoId(), wf.getWarcInfoId().startsWith("indexed-" + now.format(new Date()) + "-"));
        // The file and the index are both closed before the restore, because restoreRelocate reads
        // the saved index from disk.
        wf.closeWarcFile();
        index.closeIndex();

        // Rebuilds an index from the saved idx file, using the WARC path and cache path given
        // here, and is then opened before any lookup.
        WarcIndex restored = WarcIndexBase.restoreRelocate(idx.getPath(), warc.getPath(), path("indexed.cache"));
        restored.openIndex();
        assertTrue(restored.contains(B));
        assertFalse(restored.contains(C));
        assertNotNull(restored.getIndexEntry(A));
        assertNull(restored.getIndexEntry(C));
        WarcEntry bin = restored.getEntry(BIN);
        // An HTTP response record gets an HttpWarcContentHandler, which gives the header fields
        // and the body separately; the header is looked up here by its lower-case name.
        HttpWarcContentHandler http = (HttpWarcContentHandler) bin.getContentHandler();
        assertEquals("application/octet-stream", http.getHttpHeaderField("content-type"));
        // getHttpContent gives only the body, while the index entry's getContent below gives the
        // whole response, head included.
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
            // buildIndex reads the whole file and fills the given lookup index, which has a cache
            // of only 100 entries here.
            WarcIndex index = new WarcFile(warc).buildIndex(new WarcIndexLookup(new DiskCache(path(compression + "-again.cache"), 100, true),
                new File(path(compression + "-again.idx")), compression));
            index.openIndex();
            for (String url : new String[] {A, BIN, spaced}) {
                // Keys are the encodeUri form of the URL, so the URL with a space is found under
                // its encoded form.
                WarcIndexLookupEntry entry = (WarcIndexLookupEntry) index.getIndexEntry(BaseWarcRecord.encodeUri(url));
                assertArrayEquals(compression + " " + url, WarcFiles.content(url), entry.getContent());
                // After releaseContent the entry must read its bytes again from the WARC and still
                // give the same content as the first read.
                entry.releaseContent();
                assertArrayEquals(compression + " " + url, WarcFiles.content(url), entry.getContent());
            }
            index.closeIndex();
        }
    }

    @Test(timeout = 60000)
    public void atomicBuildIndexLeavesNoCacheThreadRunning() throws Exception {
        // A snapshot of the threads alive before the test, so only threads started during it are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        File warc = WarcFiles.write(tmp.newFile("built.warc"), CompressionType.contentonly, A, B);
        WarcAtomicFile wf = new WarcAtomicFile(warc);
        wf.openWarcFile();
        AtomicWarcIndex index = new AtomicWarcIndex(new WarcIndexLookup(new DiskCache(path("built.cache"), 100, true),
            new File(path("built.idx")), CompressionType.contentonly));
        // The atomic file fills an AtomicWarcIndex, which wraps a lookup index; the index is
        // opened after it is filled.
        wf.buildIndex(index);
        index.openIndex();
        assertArrayEquals(WarcFiles.page("Page " + B), index.getEntry(B).getContent());
        wf.closeWarcFile();
        index.closeIndex();
        // Each new thread named WarcIndexCacheManager must have ended within 5 seconds of both
        // closes; the test timeout stops a hang from blocking the run.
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
        // é and ÿ are encoded as bytes above 0x7F in both UTF-8 and Latin-1, so the header the
        // index scan reads holds high bytes whatever charset is used.
        e.setField("X-Title", "caf\u00e9 \u00ff");
        e.setContent(WarcFiles.page("first"));
        w.addEntry(e);
        WarcEntry f = w.buildWarcEntry(WarcConstants.RecordType.response, B);
        // The 200000-byte second record is far larger than the 4096-byte buffers set below, so
        // reading it takes many buffer refills.
        f.setContent(WarcFiles.http("application/octet-stream", WarcFiles.BINARY));
        w.addEntry(f);
        w.closeWarcFile();

        WarcFile reader = new WarcFile(warc);
        // Small buffers make the headers and the long record cross buffer edges while the index is
        // built.
        reader.setBuffers(4096, 2);
        WarcIndex index = reader.buildIndex(new WarcIndexLookup(new DiskCache(path("plain.cache"), 100, true),
            new File(path("plain.idx")), CompressionType.none), 1, 0, null);
        index.openIndex();
        // Three entries: the warcinfo record plus the two responses, so the high-byte header did
        // not break the scan.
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
        // The short form of createIndexedWarcFile takes only the index and the name; the atomic
        // index is filled as records are added.
        wf.createIndexedWarcFile(index, "atomic", null);
        WarcEntry e = wf.buildWarcEntry(WarcConstants.RecordType.response, A);
        e.setContent(WarcFiles.page("atomic"));
        assertTrue(wf.addIndexedEntry(e));
        wf.closeWarcFile();
        index.closeIndex();

        // The atomic counterpart of restoreRelocate, which gives back an AtomicWarcIndex over the
        // same idx, WARC and cache paths.
        AtomicWarcIndex restored = WarcIndexBase.restoreRelocateAtomicIndex(path("atomic.idx"), warc.getPath(), path("atomic.cache"));
        restored.openIndex();
        assertTrue(restored.contains(A));
        assertArrayEquals(WarcFiles.page("atomic"), restored.getEntry(A).getContent());
        restored.closeIndex();
        assertEquals("", restored.getIndexFileName());
    }

    @Test
    public void tableIndexLooksRecordsUpAndContentCutShortIsAFailure() throws Exception {
        File warc = WarcFiles.write(tmp.newFile("table.warc"), CompressionType.contentonly, A, B);
        // The table index uses a Table set up by the table helper and is built from the same file
        // as the lookup index.
        WarcIndex table = new WarcFile(warc).buildIndex(new WarcIndexTable(table("table.cache"), new File(path("table.idx")), CompressionType.contentonly));
        WarcIndex index = new WarcFile(warc).buildIndex(new WarcIndexLookup(new DiskCache(path("cut.cache"), 100, true),
            new File(path("cut.idx")), CompressionType.contentonly));
        // Both indexes were built before this, so cutting the last 20 bytes damages B, the last
        // record, while the index entries still point into it.
        new java.io.RandomAccessFile(warc, "rw").setLength(warc.length() - 20);
        for (WarcIndex i : new WarcIndex[] {index, table}) {
            i.openIndex();
            try {
                // Both kinds of index must throw FileNotFoundException when a record's content is
                // cut short.
                i.getIndexEntry(B).getContent();
                fail("content cut short");
            } catch (java.io.FileNotFoundException expected) {
            }
        }
        // A lies before the cut, so the table still returns it whole after the failed read of B.
        assertArrayEquals(WarcFiles.page("Page " + A), table.getEntry(A).getContent());
        // Three entries: the warcinfo record plus A and B.
        assertEquals(3, table.entries().length);
        WarcIndexTable copy = new WarcIndexTable(table("copy.cache"), new File(path("copy.idx")), CompressionType.contentonly);
        // The copy is given the table's first accessor, so the entry put into it can still reach
        // its WARC.
        copy.addAccessor(table.getWarcAccessors()[0]);
        copy.put(table.getIndexEntry(A));
        assertArrayEquals(WarcFiles.page("Page " + A), copy.getEntry(A).getContent());
        index.closeIndex();
        table.closeIndex();
    }

    @Test
    public void recordsAndIndexEntriesHashAsTheyCompare() throws Exception {
        WarcResponseRecord one = new WarcResponseRecord(A);
        assertEquals("application/http;msgtype=response", one.getField("Content-Type"));
        // Two records built from the same URI must be equal and hash the same, or the HashSet
        // lookup would miss.
        assertTrue(new HashSet<>(Arrays.asList(one)).contains(new WarcResponseRecord(A)));
        WarcInfoRecord info = new WarcInfoRecord("info-1", "a.warc");
        assertTrue(new HashSet<>(Arrays.asList(info)).contains(new WarcInfoRecord("info-1", "a.warc")));
        WarcRecordDataFields fields = new WarcRecordDataFields();
        fields.setField("WARC-Type", "response");
        WarcRecordDataFields same = new WarcRecordDataFields();
        same.setField("WARC-Type", "response");
        assertEquals(fields.hashCode(), same.hashCode());
        WarcAccessor here = new WarcAccessor(new File(tmp.newFolder("x"), "a.warc"), WarcConstants.OPEN_READ, CompressionType.none);
        WarcAccessor there = new WarcAccessor(new File(tmp.newFolder("y"), "a.warc"), WarcConstants.OPEN_READ, CompressionType.none);
        // Two accessors for files of the same name in different folders count as equal in a
        // HashSet.
        assertTrue(new HashSet<>(Arrays.asList(here)).contains(there));
        assertEquals("text/plain", new WarcResourceRecord("file://server/a.txt", "text/plain").getField("Content-Type"));

        one.setContent(WarcFiles.page("first"));
        // Content that starts like an HTTP response gets the HTTP handler.
        assertTrue(one.getContentHandler() instanceof HttpWarcContentHandler);
        // The two-argument form with "file" gives a handler that returns the bytes unchanged.
        one.setContent("plain".getBytes(), "file");
        assertArrayEquals("plain".getBytes(), one.getContentHandler().getContent());
        WarcResponseRecord dns = new WarcResponseRecord("dns:example.org");
        dns.setContent("1.2.3.4".getBytes());
        // A dns: URI gets the scheme "unknown" from its content handler.
        assertEquals("unknown", dns.getContentHandler().getScheme());

        // The warcinfo record and A, indexed twice by each kind of index
        File warc = WarcFiles.write(tmp.newFile("hash.warc"), CompressionType.none, A);
        Set<WarcIndexEntry> lookups = new HashSet<>();
        Set<WarcIndexEntry> tables = new HashSet<>();
        // Each pass builds new indexes of the same file, so entries from the second pass must
        // equal and hash like those from the first.
        for (String name : new String[] {"first", "second"}) {
            WarcIndex table = new WarcFile(warc).buildIndex(new WarcIndexTable(table(name + ".table"), new File(path(name + ".tidx")), CompressionType.none));
            WarcIndex lookup = new WarcFile(warc).buildIndex(new WarcIndexLookup(new DiskCache(path(name + ".cache"), 100, true),
                new File(path(name + ".idx")), CompressionType.none));
            table.openIndex();
            lookup.openIndex();
            for (WarcIndexEntry e : table.entries()) {
                tables.add(e);
                // The lookup index is searched by the record id taken from each table entry.
                lookups.add(lookup.getIndexEntry(e.getRecordId()));
            }
        }
        // Two each, the warcinfo record and A, because the second pass added nothing new to either
        // set.
        assertEquals(2, tables.size());
        assertEquals(2, lookups.size());
    }

    @Test
    public void bufferedStreamPositionFollowsTheBytesBuffered() throws Exception {
        // Each byte holds its own offset, so a read value also shows the stream position; for
        // example the byte at offset 150 reads as 150.
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = tmp.newFile("bytes");
        FileUtils.writeByteArrayToFile(file, data);
        // The 64-byte buffer is smaller than both skips, so they must go past the buffered bytes.
        try (WarcBufferedInputStream in = new WarcBufferedInputStream(new java.io.FileInputStream(file), 64)) {
            in.skip(150);
            assertEquals(150, in.getPosition());
            assertEquals(150, in.read());
            in.skip(60);
            // After the read the position is 151, and skipping 60 more gives 211, past the
            // 200-byte end; the position counts the full skip.
            assertEquals(211, in.getPosition());
            assertEquals(-1, in.read());
        }
    }

    /**
     * Sets up a new Table named after the given name, with its file in the temp folder.
     */
    Table table(String name) {
        Table table = new Table();
        table.setUp(name, 100, 100, path(name), false);
        return table;
    }
}
