/*
 * Exercises three crawler URL stores (bundle, mirror and WARC) across two crawls: content stored
 * in a first crawl folder must be found, read and copied by a second store whose secondary folder
 * and previous cache point at the first. Every store is prepared through the shared setUp helper
 * before use. Cases that need fresh JVM-wide state, such as a different default charset, inline
 * filtering or one WARC crawl per JVM, rerun this class's main in a child JVM through Programs.run
 * and assert on the text it prints.
 */
package com.briretia.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briretia.common.Programs;
import com.briretia.common.utils.DummyObjectCache;
import com.briretia.common.utils.ObjectCache;
import com.briretia.common.utils.Table;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrawlerStoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEADER = "<DOCHDR>\nHTTP/1.1 200 OK\nContent-Type: text/html\n</DOCHDR>\n";
    static final String PAGE = "<html><head><title>Council news</title></head><body><p>Council news today</p></body></html>";

    /**
     * Every log goes to one PrintWriter over a StringWriter, so store output is kept in memory and
     * never shown; with no previous crawl an empty string is passed in place of a secondary path.
     */
    static void setUp(URLStore store, File primary, File secondary, ObjectCache current, ObjectCache previous) {
        PrintWriter log = new PrintWriter(new StringWriter());
        store.setUp(primary.getPath(), secondary == null ? "" : secondary.getPath(), new Table(), current, previous,
            log, log, log, log, log, 4, 0);
    }

    @Test
    public void bundleStoreStoresReadsAndCopiesFromThePreviousCrawl() throws Exception {
        URL news = new URL("http://example.org/news.html");
        File first = tmp.newFolder("crawl1");
        Table firstCache = new Table();
        BundleStore store = new BundleStore();
        setUp(store, first, null, firstCache, new Table());
        assertTrue(store.storeContent(news, PAGE, HEADER, "html"));
        URL unsized = new URL("http://example.org/unsized.html");
        // With -1 as the size, the test expects the result to be the number of bytes read from the
        // stream; PAGE is ASCII, so PAGE.length() chars equal its byte count.
        assertEquals(PAGE.length(), store.storeData(unsized, new ByteArrayInputStream(PAGE.getBytes()), -1, HEADER, "html"));
        // Reads below happen only after the bundle files are compressed.
        closeBundles(first);
        assertTrue(store.contains(news));
        assertTrue(new String(store.getContent(news, false)).contains("Council news today"));
        assertTrue(store.getHeader(news, false).contains("Content-Type: text/html"));

        BundleStore next = new BundleStore();
        // The second crawl's secondary folder is the first crawl's folder, and its previous cache
        // is firstCache, the table the first store filled as its current cache.
        setUp(next, tmp.newFolder("crawl2"), first, new Table(), firstCache);
        assertTrue(next.contains(news, true));
        // localCopy succeeds for a URL stored by the first crawl and returns false for one it
        // never stored.
        assertTrue(next.localCopy(news, null));
        assertFalse(next.localCopy(new URL("http://example.org/new.html"), null));
        // Compresses again across the whole temporary root so the bundle written by the copy in
        // crawl2 is compressed before it is read.
        closeBundles(tmp.getRoot());
        assertTrue(new String(next.getContent(news, false)).contains("Council news today"));
    }

    /** Bundles are read once compressed, as the crawl leaves them. */
    static void closeBundles(File root) {
        for (File f : FileUtils.listFiles(root, null, true)) {
            // String.matches needs the whole name to match, so only names such as bundle-3
            // qualify, not names with a suffix after the digits.
            if (f.getName().matches("bundle-\\d+")) {
                com.briretia.common.utils.FileUtils.compressFile(f.getPath());
            }
        }
    }

    @Test
    public void mirrorStoreStoresReadsAndCopiesFromThePreviousCrawl() throws Exception {
        URL news = new URL("http://example.org/news.html");
        File first = tmp.newFolder("mirror1");
        MirrorStore store = new MirrorStore();
        setUp(store, first, null, new DummyObjectCache(), new DummyObjectCache());
        assertTrue(store.storeContent(news, PAGE, HEADER, "text/html"));
        assertTrue(store.contains(news));
        assertTrue(new String(store.getContent(news, false)).contains("Council news today"));
        assertTrue(store.getHeader(news, false).contains("Content-Type: text/html"));
        URL blocked = new URL("http://example.org/blocked.html");
        assertTrue(store.storeContent(blocked, PAGE, HEADER, "text/html"));

        File second = tmp.newFolder("mirror2");
        MirrorStore next = new MirrorStore();
        setUp(next, second, first, new DummyObjectCache(), new DummyObjectCache());
        assertTrue(next.localCopy(news, null));
        // A folder at the path of the copy, and at the default file a folder path stands for
        new File(next.getPath(blocked)).mkdirs();
        new File(next.getPath(blocked)).mkdirs();
        // With folders in the way, localCopy must report false rather than throw.
        assertFalse(next.localCopy(blocked, null));
        // Runs the copy branch of main in a child JVM whose default charset is ISO-8859-1, with a
        // URL whose path holds a non-ASCII letter; the child prints copied=true text=true when the
        // copy succeeds and reads back as UTF-8.
        String copied = Programs.run(Arrays.asList("-Dfile.encoding=ISO-8859-1", "-Ddata_root=" + tmp.newFolder("latin1")),
            CrawlerStoresTest.class, "copy", "http://example.org/caf\u00e9.html");
        assertTrue(copied, copied.contains("copied=true text=true"));
        assertTrue(next.contains(news));
        assertTrue(new String(next.getContent(news, false)).contains("Council news today"));
        URL absent = new URL("http://example.org/absent.html");
        assertFalse(next.localCopy(absent, null));
        assertFalse(next.contains(absent));
    }

    @Test
    public void mirrorStoreCopiesBinaryDocumentsAndRemovesEveryFileOfAUrl() throws Exception {
        URL logo = new URL("http://example.org/logo.png");
        byte[] png = new byte[5000];
        new java.util.Random(9).nextBytes(png);
        File first = tmp.newFolder("binary1");
        MirrorStore store = new MirrorStore();
        setUp(store, first, null, new DummyObjectCache(), new DummyObjectCache());
        // The stored header carries a fetch count of 1; after localCopy the .fun.txt header file
        // must hold 2, so copying from the previous crawl raises the count by one.
        String header = HEADER.replace("</DOCHDR>", "X-Briretia-Num-Times-Fetched: 1\n</DOCHDR>");
        assertEquals(png.length, store.storeData(logo, new ByteArrayInputStream(png), png.length, header, "image/png"));

        MirrorStore next = new MirrorStore();
        setUp(next, tmp.newFolder("binary2"), first, new DummyObjectCache(), new DummyObjectCache());
        assertTrue(next.localCopy(logo, null));
        String path = next.getPath(logo);
        assertArrayEquals(png, FileUtils.readFileToByteArray(new File(path)));
        assertTrue(FileUtils.readFileToString(new File(path + ".fun.txt"), "UTF-8").contains("X-Briretia-Num-Times-Fetched: 2\n"));
        // removeURL must delete both the content file and its .fun.txt header file.
        assertTrue(next.removeURL(logo));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".fun.txt").exists());

        File inline = tmp.newFolder("inline");
        // The mirror branch runs in a child JVM with inline filtering enabled; FileUtils.listFiles
        // counts files only, so leftover empty folders do not fail the zero check.
        String out = Programs.run(Arrays.asList("-Dcrawler.inline_filtering_enabled=true", "-Ddata_root=" + inline),
            CrawlerStoresTest.class, "mirror", "http://example.org/news.html");
        assertTrue(out, out.contains("stored=true removed=true"));
        assertEquals(0, FileUtils.listFiles(inline, null, true).size());
    }

    @Test
    public void warcStoreIndexIsFoundByTheNextCrawl() throws Exception {
        File root = tmp.getRoot();
        // The first crawl stores three URLs, one with a space in its path, and must leave an index
        // in the checkpoint folder.
        String out = crawl(root, "store", "http://example.org/a.html", "http://example.org/b.html", SPACED);
        assertTrue(out, out.contains("stored=true"));
        assertTrue(new File(root, "offline/checkpoint/warc_index_file").isFile());
        // The whole offline tree moves to live and empty offline folders are recreated, so the
        // second crawl starts empty and can find the first crawl's pages only under live.
        FileUtils.moveDirectory(new File(root, "offline"), new File(root, "live"));
        new File(root, "offline/data").mkdirs();
        new File(root, "offline/checkpoint").mkdirs();
        // c.html was never stored, so only contains=false is printed for it.
        String next = crawl(root, "check", "http://example.org/a.html", "http://example.org/b.html", "http://example.org/c.html", SPACED);
        assertTrue(next, next.contains("http://example.org/a.html contains=true content=true copied=true"));
        assertTrue(next, next.contains(SPACED + " contains=true content=true copied=true"));
        assertTrue(next, next.contains("http://example.org/b.html contains=true"));
        assertTrue(next, next.contains("http://example.org/c.html contains=false"));
    }

    /** Runs main below in a new JVM, since WARCStore sets up one crawl per JVM. */
    static String crawl(File root, String... args) throws Exception {
        // The child JVM's store expects both folders to exist; mkdirs does nothing when they are
        // already there.
        new File(root, "offline/data").mkdirs();
        new File(root, "offline/checkpoint").mkdirs();
        return Programs.run(Arrays.asList("-Ddata_root=" + new File(root, "offline/data"),
            "-Dcrawler.checkpoint_to=" + new File(root, "offline/checkpoint")), CrawlerStoresTest.class, args);
    }

    static final String SPACED = "http://example.org/with space.html";

    /**
     * Dispatches on args[0]: mirror and copy each handle the single URL in args[1], and any other
     * value runs a WARC store where store writes and every other mode reads back each URL from
     * args[1] on.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("mirror")) {
            MirrorStore mirror = new MirrorStore();
            setUp(mirror, new File(System.getProperty("data_root")), null, new DummyObjectCache(), new DummyObjectCache());
            URL url = new URL(args[1]);
            // Left-to-right evaluation stores the page before removeURL runs on the same URL.
            System.out.println("stored=" + mirror.storeContent(url, PAGE, HEADER, "text/html") + " removed=" + mirror.removeURL(url));
            return;
        }
        if (args[0].equals("copy")) {
            File root = new File(System.getProperty("data_root"));
            MirrorStore first = new MirrorStore();
            setUp(first, new File(root, "1"), null, new DummyObjectCache(), new DummyObjectCache());
            URL url = new URL(args[1]);
            // Replacing news gives a page whose body reads "café today"; that text is decoded from
            // the copy as UTF-8 explicitly, whatever the JVM's default charset.
            first.storeContent(url, PAGE.replace("news", "caf\u00e9"), HEADER, "text/html");
            MirrorStore next = new MirrorStore();
            setUp(next, new File(root, "2"), new File(root, "1"), new DummyObjectCache(), new DummyObjectCache());
            System.out.println("copied=" + next.localCopy(url, null) + " text="
                + new String(next.getContent(url, false), "UTF-8").contains("caf\u00e9 today"));
            return;
        }
        WARCStore store = new WARCStore();
        setUp(store, new File(System.getProperty("data_root")), null, new Table(), new Table());
        for (int i = 1; i < args.length; i++) {
            URL url = new URL(args[i]);
            if (args[0].equals("store")) {
                // Each page body is made distinct by its URL path, so /a.html gives "/a.html
                // today", which the check mode looks for.
                System.out.println(url + " stored=" + store.storeContent(url, PAGE.replace("news", url.getPath()), HEADER, "text/html"));
            } else {
                // The conditional calls getContent and localCopy only for URLs the store contains;
                // others print just contains=false.
                boolean contains = store.contains(url, true);
                System.out.println(url + " contains=" + contains + (contains ? " content="
                    + new String(store.getContent(url, true)).contains(url.getPath() + " today")
                    + " copied=" + store.localCopy(url, null) : ""));
            }
        }
        // The store is closed before the child JVM exits; the test then expects warc_index_file in
        // the checkpoint folder.
        store.close();
    }
}
