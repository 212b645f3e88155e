package com.briretia.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void diskCacheStoresRemovesCheckpointsAndRestores() throws Exception {
        String base = new File(tmp.getRoot(), "disk.cache").getPath();
        DiskCache cache = new DiskCache(base, 1000, true);
        CompactString a = new CompactString("http://a/1");
        cache.put(a, "first");
        cache.put(new CompactString("http://a/2"), "second");
        assertEquals("first", cache.get(a));
        assertTrue(cache.contains(new CompactString("http://a/1")));
        assertEquals(2, cache.size());
        cache.remove(new CompactString("http://a/2"));
        assertFalse(cache.contains(new CompactString("http://a/2")));
        cache.checkpoint();
        cache.close();
        DiskCache restored = new DiskCache();
        assertTrue(restored.restore(base));
        assertEquals("first", restored.get(a));
        assertEquals(1, restored.size());
        assertFalse(new DiskCache().restore(new File(tmp.getRoot(), "missing").getPath()));
    }

    @Test
    public void diskCacheUpdatesStoredKeysAlongTheProbeChainAndCheckpointsItsBlock() {
        String base = new File(tmp.getRoot(), "probe.cache").getPath();
        DiskCache cache = new DiskCache(base, 256, true);
        cache.put("k1", 1);
        cache.put("k2", 2);
        cache.put("k1", 3);
        assertEquals(2, cache.size());
        assertEquals(3, cache.get("k1"));
        for (int i = 0; i < 200; i++) {
            cache.put("key" + i, i);
        }
        for (int i = 0; i < 100; i++) {
            cache.remove("key" + i);
        }
        for (int i = 100; i < 200; i++) {
            cache.put("key" + i, -i);
        }
        for (int i = 100; i < 200; i++) {
            cache.remove("key" + i);
        }
        for (int i = 0; i < 200; i++) {
            assertFalse("key" + i, cache.contains("key" + i));
        }
        assertEquals(2, cache.size());
        cache.put("k3", 4);
        cache.checkpoint();
        DiskCache restored = new DiskCache();
        assertTrue(restored.restore(base));
        assertEquals(3, restored.size());
        assertEquals(3, restored.get("k1"));
        assertEquals(4, restored.get("k3"));
    }

    @Test(timeout = 60000)
    public void fullDiskCacheRefusesNewKeysAndStillAnswers() {
        DiskCache cache = new DiskCache(new File(tmp.getRoot(), "full.cache").getPath(), 256, true);
        for (int i = 0; i < 256; i++) {
            cache.put("key" + i, i);
        }
        try {
            cache.put("one more", 0);
            fail("full");
        } catch (IllegalStateException expected) {
        }
        assertEquals(256, cache.size());
        for (int i = 0; i < 256; i++) {
            cache.remove("key" + i);
        }
        assertFalse(cache.contains("absent"));
        cache.put("again", 1);
        assertEquals(1, cache.get("again"));

        DiskCache keysOnly = new DiskCache(new File(tmp.getRoot(), "keys.cache").getPath(), 100, false);
        keysOnly.put("x", 1);
        assertNull(keysOnly.remove("x"));
        assertEquals(0, keysOnly.size());
    }

    @Test(timeout = 60000)
    public void mmapCacheLoadsEveryKeyAndCheckpointsKeepTheLastGoodFile() throws Exception {
        File base = new File(tmp.getRoot(), "mmap");
        MMapCache mmap = new MMapCache(base.getPath(), 100, true);
        for (int i = 0; i < 100; i++) {
            mmap.putFP(("key" + i).getBytes(), ("value" + i).getBytes());
        }
        mmap.close();
        java.nio.LongBuffer slots = java.nio.ByteBuffer.wrap(org.apache.commons.io.FileUtils.readFileToByteArray(new File(base + ".hash"))).asLongBuffer();
        int used = 0;
        while (slots.hasRemaining()) {
            slots.get();
            used += slots.get() != 0 ? 1 : 0;
        }
        assertEquals(100, used);

        File good = new File(tmp.getRoot(), "good.dat");
        org.apache.commons.io.FileUtils.writeStringToFile(good, "last good checkpoint", "UTF-8");
        mmap.checkpoint(good);
        Table table = new Table();
        table.setUp("t", 10, 10, good.getPath(), true);
        table.put("bad", new Object());
        table.checkpoint();
        assertEquals("last good checkpoint", org.apache.commons.io.FileUtils.readFileToString(good, "UTF-8"));
    }

    @Test
    public void lruCacheEvictsTheLeastRecentlyUsed() {
        LRUCache cache = new LRUCache();
        cache.setUp("lru", 2, 2, null, true);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        assertEquals(2, cache.size());
        File checkpoint = new File(tmp.getRoot(), "lru.dat");
        cache.setUp("lru", 2, 2, checkpoint.getPath(), true);
        cache.checkpoint();
        assertTrue(checkpoint.isFile());
    }

    @Test
    public void log4jPrintWriterLogsTheTextOfCharArrays() {
        StringWriter logged = new StringWriter();
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("log4j-print-writer");
        logger.addAppender(new org.apache.log4j.WriterAppender(new org.apache.log4j.PatternLayout("%m|"), logged));
        Log4JPrintWriter w = new Log4JPrintWriter(logger);
        w.print("abc".toCharArray());
        w.println("def".toCharArray());
        assertEquals("abc|def|", logged.toString());
    }

    @Test
    public void urlsAreMadeAbsoluteAndTidied() throws Exception {
        URL base = new URL("http://example.org/news/index.html");
        assertEquals("http://example.org/news/a%20b.html", URLUtils.getAbsoluteURL(base, " a b.html ").toString());
        assertEquals("http://example.org/top.html", URLUtils.getAbsoluteURL(base, "../top.html").toString());
        assertEquals("http://example.org/a.html", URLUtils.tidyURL(new URL("HTTP://Example.ORG:80/a.html")).toString());
    }

    @Test
    public void docHdrRoundTrips() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("HTTP", "HTTP/1.1 200 OK");
        map.put("Content-Type", "text/html");
        String hdr = DocHdrUtils.mapToDocHdr(map);
        assertEquals(map.get("Content-Type"), DocHdrUtils.docHdrToMap(hdr).get("Content-Type"));
        assertEquals("<p>body</p>", DocHdrUtils.stripDocHdr(hdr + "<p>body</p>"));
        assertEquals(hdr, DocHdrUtils.extractDocHdr(hdr + "<p>body</p>"));
    }

    @Test
    public void filesAreCompressedAndDecompressed() throws Exception {
        File f = new File(tmp.getRoot(), "data.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(f, "compress me\n", "UTF-8");
        assertTrue(FileUtils.compressFile(f.getPath()));
        assertFalse(f.exists());
        assertTrue(FileUtils.decompressFile(f.getPath() + ".gz", true, true));
        assertEquals("compress me\n", org.apache.commons.io.FileUtils.readFileToString(f, "UTF-8"));
        assertFalse(new File(f.getPath() + ".gz").exists());
    }

    @Test
    public void compactWriterRotatesAndCompressesFiles() throws Exception {
        String name = new File(tmp.getRoot(), "out.log").getPath();
        CompactWriter w = new CompactWriter(name, 2, new PrintWriter(new StringWriter()));
        for (int i = 0; i < 5; i++) {
            w.println("line " + i);
        }
        w.close();
        assertTrue(new File(name + "-0.gz").isFile());
        assertTrue(new File(name + "-2.gz").isFile());
        assertFalse(new File(name + "-3.gz").exists());
        assertEquals("[line 4]", UtilityProgramsTest.gunzipLines(new File(name + "-2.gz")).toString());
    }

    @Test
    public void extractorThreadHandsFilteredContentOnThroughTheObjectStore() throws Exception {
        ObjectStore store = new ObjectStore();
        new ExtractorThread(new URL("http://example.org/page.html"),
            new ByteArrayInputStream("<html><head><title>untitled</title></head><body><h1>Harbour works</h1></body></html>".getBytes()),
            store, new PrintWriter(new StringWriter()), "text/html").start();
        String html = (String) store.get(30000);
        assertTrue(html, html.contains("<title>Harbour works</title>"));
        ObjectStore empty = new ObjectStore();
        assertNull(empty.get(50));
        empty.put("late");
        assertNull(empty.get(50));
        ObjectStore reused = new ObjectStore();
        reused.put("one");
        assertEquals("one", reused.get(1000));
        reused.put("two");
        assertEquals("two", reused.get(50));
        assertNull(reused.get(50));
    }

    @Test(timeout = 60000)
    public void bufferedStreamsReturnHighBytesAndPositions() throws Exception {
        byte[] data = new byte[300000];
        new Random(11).nextBytes(data);
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0x80;
        File f = new File(tmp.getRoot(), "data.bin");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, data);

        try (NioBufStream nio = new NioBufStream(new FileInputStream(f), 4096)) {
            assertEquals(0xFF, nio.read());
            assertEquals(0x80, nio.read());
            assertEquals(2, nio.getPosition());
            nio.skip(data.length - 3);
            assertEquals(data[data.length - 1] & 0xFF, nio.read());
            assertEquals(-1, nio.read());
            assertEquals(-1, nio.read());
        }

        MultiBufferedInputStream multi = new MultiBufferedInputStream(new FileInputStream(f), 4096, 4);
        multi.startIo();
        assertEquals(0xFF, multi.read());
        assertEquals(0x80, multi.read());
        assertEquals(2, multi.getPosition());
        byte[] rest = readAll(multi);
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 2, data.length), rest);
        assertEquals(data.length, multi.getPosition());
        assertTrue(multi.setPosition(1000 - data.length));
        assertEquals(data[1000] & 0xFF, multi.read());
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 1001, data.length), readAll(multi));
        assertEquals(50000, multi.skip(50000));
        assertEquals(-1, multi.read());
        multi.close();

        MultiBufferedManager manager = new MultiBufferedManager(new FileInputStream(f), 4096, 4);
        manager.start();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (InputStream buf = manager.getNextBuf(); buf.available() > 0; buf = manager.getNextBuf()) {
            assertEquals(all.size(), manager.getPosition());
            all.write(buf.readAllBytes());
        }
        assertArrayEquals(data, all.toByteArray());
        manager.drain();
        manager.join();
    }

    @Test(timeout = 60000)
    public void bufferedStreamsResetToTheirMarkAndReportReadErrors() throws Exception {
        byte[] data = new byte[100000];
        new Random(12).nextBytes(data);
        File f = new File(tmp.getRoot(), "marks.bin");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, data);
        try (NioBufStream nio = new NioBufStream(new FileInputStream(f), 4096)) {
            nio.skip(4000);
            nio.mark(1000);
            nio.skip(200);
            nio.reset();
            assertEquals(data[4000] & 0xFF, nio.read());
        }
        MultiBufferedInputStream multi = new MultiBufferedInputStream(new FileInputStream(f), 4096, 4);
        multi.startIo();
        multi.skip(4000);
        multi.mark(1000);
        multi.skip(200);
        multi.reset();
        assertEquals(data[4000] & 0xFF, multi.read());
        multi.close();

        FileInputStream closed = new FileInputStream(f);
        closed.close();
        try {
            new MultiBufferedInputStream(closed, 4096, 4).startIo();
            fail("read error");
        } catch (java.io.IOException expected) {
        }
        MultiBufferedManager failing = new MultiBufferedManager(closed, 4096, 4);
        failing.start();
        assertEquals(0, failing.getNextBuf().available());

        // A drain ends while buffers already read wait in the queue, and they are still handed out
        MultiBufferedManager manager = new MultiBufferedManager(new FileInputStream(f), 4096, 4);
        manager.start();
        manager.getNextBuf();
        Thread.sleep(200);
        manager.drain();
        assertEquals(4096, manager.getNextBuf().available());
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
