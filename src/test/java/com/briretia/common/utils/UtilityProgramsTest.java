/*
 * Runs the command-line utilities, most as separate programs through Programs.run with JVM
 * options, and checks their output files or printed text. Inputs are written into the per-test
 * TemporaryFolder, and programs that write to java.io.tmpdir are pointed at it, so cache
 * checkpoints land there for later checks. The generated query logs and random draws are gzip
 * files read back line by line. The cache, thread watcher and whois tests also create and drive
 * their objects in this JVM. Local whois servers answer the queries, so the test needs no outside
 * network.
 */
package com.briretia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briretia.common.Programs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import whois.WhoisServer;

public class UtilityProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final List<String> NONE = Collections.emptyList();

    File write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(f, content, "UTF-8");
        return f;
    }

    /**
     * Reads every line of a gzip text file using the default charset.
     */
    static List<String> gunzipLines(File f) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))))) {
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                lines.add(l);
            }
        }
        return lines;
    }

    @Test
    public void queryLogGeneratorUsesOnlyTheLoadedIpsAndProfiles() throws Exception {
        StringBuilder qph = new StringBuilder();
        // One line per hour of the day, with the hour and then a count: 0,10 up to 23,33.
        for (int h = 0; h < 24; h++) {
            qph.append(h).append(',').append(10 + h).append('\n');
        }
        File in = tmp.newFolder("queries");
        StringBuilder queries = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            queries.append("query number ").append(i).append('\n');
        }
        FileUtils.writeStringToFile(new File(in, "q.txt"), queries.toString(), "UTF-8");
        File out = tmp.newFolder("logs");
        // The first IP is quoted in its file, yet the records below must hold it without quotes,
        // so the quotes are removed when the file is loaded.
        Programs.run(NONE, QueryLogGenerator.class, "-qph", write("qph.csv", qph.toString()).getPath(),
            "-ips", write("ips.csv", "'10.0.0.1',1\n10.0.0.2,1\n").getPath(),
            "-profiles", write("profiles.csv", "public,1\nstaff,1\n").getPath(),
            "200000", "100", "01/12/2026", "01/12/2026", in.getPath(), out.getPath());
        List<String> records = new ArrayList<>();
        for (File f : out.listFiles()) {
            records.addAll(gunzipLines(f));
        }
        // 300 query lines go in and 300 records come out, so each query is used exactly once.
        assertEquals(300, records.size());
        for (String record : records) {
            // The -1 limit keeps empty trailing fields, so each record must have exactly 12
            // fields, empty ones included.
            String[] fields = record.split(",", -1);
            assertEquals(record, 12, fields.length);
            assertTrue(record, fields[1].equals("10.0.0.1") || fields[1].equals("10.0.0.2"));
            assertTrue(record, fields[11].equals("public") || fields[11].equals("staff"));
            assertTrue(record, fields[0].endsWith("2026"));
        }

        File plain = tmp.newFolder("plain");
        // Without the rate, IP and profile files the program still writes its logs, and the
        // timestamps must spread over more than ten distinct values.
        Programs.run(NONE, QueryLogGenerator.class, "200000", "100", "01/12/2026", "01/12/2026", in.getPath(), plain.getPath());
        java.util.Set<String> times = new java.util.HashSet<>();
        for (File f : plain.listFiles()) {
            for (String record : gunzipLines(f)) {
                times.add(record.split(",")[0]);
            }
        }
        assertTrue(times.toString(), times.size() > 10);
    }

    @Test
    public void randomUtilsWritesPoissonAndExponentialDraws() throws Exception {
        File poisson = new File(tmp.getRoot(), "poisson.gz");
        // The output name is given as poisson.gz, and the draws are read from poisson.gz-0.gz.
        Programs.run(NONE, RandomUtils.class, "4", "2000", poisson.getPath());
        double sum = 0;
        for (String l : gunzipLines(new File(poisson + "-0.gz"))) {
            sum += Integer.parseInt(l);
        }
        // A Poisson draw with parameter 4 has mean 4, so the average of 2000 draws must lie
        // between 3.7 and 4.3.
        assertEquals(4.0, sum / 2000, 0.3);
        File exponential = new File(tmp.getRoot(), "exp.gz");
        Programs.run(NONE, RandomUtils.class, "-rng", "MersenneTwisterRNG", "-distribution", "Exponential", "2", "2000", exponential.getPath());
        sum = 0;
        for (String l : gunzipLines(new File(exponential + "-0.gz"))) {
            sum += Double.parseDouble(l);
        }
        // An exponential draw with rate 2 has mean 1/2, so the average must lie between 0.45 and
        // 0.55.
        assertEquals(0.5, sum / 2000, 0.05);
    }

    @Test
    public void cacheTestLoadsUrlsIntoEachCacheAndTheCheckpointIsDisplayed() throws Exception {
        File urls = write("urls.txt", "http://a/1\nhttp://a/2\nhttp://a/3\nhttp://a/1\n");
        // Points java.io.tmpdir at the test folder, where the checkpoint file cache_test.dat is
        // then looked for.
        List<String> tmpDir = Arrays.asList("-Djava.io.tmpdir=" + tmp.getRoot());
        String disk = Programs.run(tmpDir, CacheTest.class, "DiskCache", "10", urls.getPath());
        assertTrue(disk, disk.contains("# Processed: 4 Stored: 3"));
        assertTrue(disk, disk.contains("Total Memory Used (MB): "));
        // An LRU cache of size 2 stores only 2 of the 3 distinct URLs.
        String lru = Programs.run(tmpDir, CacheTest.class, "-check", "-compact", "-md5", "LRUCache", "2", urls.getPath());
        assertTrue(lru, lru.contains("# Processed: 4 Stored: 2"));
        String shown = Programs.run(NONE, DisplayCacheCheckpoint.class, new File(tmp.getRoot(), "cache_test.dat").getPath());
        assertTrue(shown, shown.contains("Cache Size:2"));
        assertTrue(shown, shown.contains(TextUtils.getSignatureString(java.security.MessageDigest.getInstance("md5").digest("http://a/1".getBytes()))));
        Programs.run(tmpDir, CacheTest.class, "-check", "-bytes", "-map", "LRUCache", "10", urls.getPath());
        // With -map and -bytes the checkpoint is a loaded ObjectCache whose values are the URLs
        // themselves.
        ObjectCache mapped = (ObjectCache) com.briretia.common.utils.FileUtils.loadObject(new File(tmp.getRoot(), "cache_test.dat"));
        assertTrue(mapped.values().toString(), mapped.values().contains("http://a/2"));
        String c = Programs.run(tmpDir, CacheTest.class, "-bytes", "CCache", "10", urls.getPath());
        assertTrue(c, c.contains("# Processed: 4 Stored: 3"));
    }

    @Test
    public void cCacheReportsRepeatsAndRestoresItsCheckpoint() throws Exception {
        File disk = new File(tmp.getRoot(), "ccache.disk");
        String out = Programs.run(NONE, CCache.class, "100", disk.getPath(), write("urls.txt", "http://a/1\nhttp://a/2\nhttp://a/1\n").getPath());
        assertTrue(out, out.contains("Already present: http://a/1"));
        assertTrue(out, out.contains("URLs Processed: 3 URLs Stored: 2"));
        CCache restored = new CCache();
        assertTrue(restored.restore(disk.getPath()));
        assertEquals(2, restored.size());
        byte[] key = java.security.MessageDigest.getInstance("md5").digest("http://a/2".getBytes());
        assertTrue(restored.contains(key));
        assertFalse(restored.contains(java.security.MessageDigest.getInstance("md5").digest("http://a/9".getBytes())));
        assertFalse(restored.isEmpty());
        File missing = new File(tmp.getRoot(), "missing");
        // Restoring from a file that doesn't exist fails and leaves the current contents as they
        // were.
        assertFalse(restored.restore(missing.getPath()));
        assertTrue(restored.contains(key));
        restored.close();
        // Closing after the failed restore does not create the missing file.
        assertFalse(missing.exists());
        assertTrue(restored.restore(disk.getPath()));
        // A file that isn't a cache fails to restore, and the size stays at 2.
        assertFalse(restored.restore(write("broken.disk", "not a cache").getPath()));
        assertEquals(2, restored.size());
        restored.close();
    }

    @Test(timeout = 60000)
    public void threadWatcherReportsTheThreadsItStarted() throws Exception {
        // The argument 3 makes the watcher start Thread0, Thread1 and Thread2, which the report
        // must list.
        Process p = Programs.start(NONE, ThreadWatcher.class, "3");
        StringBuilder report = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // A report ends with the watcher's own thread; the first may come before all started.
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                report.append(l).append('\n');
                if (l.contains("Thread: ThreadWatcher ")) {
                    if (report.toString().contains("Thread: Thread2 ")) {
                        break;
                    }
                    report.setLength(0);
                }
            }
        } finally {
            // The watcher keeps running and printing, so it is stopped here once a full report has
            // been read.
            p.destroy();
        }
        assertTrue(report.toString(), report.toString().contains("ThreadWatcher: ["));
        assertTrue(report.toString(), report.toString().contains("Thread: Thread0 "));
        assertTrue(report.toString(), report.toString().contains("Thread: Thread2 "));
        assertTrue(report.toString(), report.toString().contains("Thread Group: ThreadWatcher"));
    }

    @Test
    public void whoisQueryMatchesCountriesThroughTheServersItIsGiven() throws Exception {
        // Each record is the domain on one line followed by its fields, with a blank line between
        // records; referred.net.au points on to the second server.
        WhoisServer first = new WhoisServer(write("records1.txt", "example.com.au\nDomain Name: example.com.au\nRegistrant Country: AU\n\n"
            + "referred.net.au\nDomain Name: referred.net.au\nWhois Server: 127.0.0.2\n\n"
            + "elsewhere.org.au\nDomain Name: elsewhere.org.au\nRegistrant Country: NZ\nStatus: ok\n").getPath(), "127.0.0.1", 43);
        WhoisServer second = new WhoisServer(write("records2.txt", "referred.net.au\nDomain Name: referred.net.au\nCountry: AUSTRALIA\n\nexample.co.nz\nCountry: AU\n").getPath(), "127.0.0.2", 43);
        new Thread(first::serve).start();
        new Thread(second::serve).start();
        try {
            // Domains ending in .au go to the first local server and those ending in .nz to the
            // second.
            WhoisQuery query = new WhoisQuery(write("jwhois.conf", "whois-servers {\n\"\\\\.au$\" = \"127.0.0.1\";\n\"\\\\.nz$\" = \"127.0.0.2\" $*;\n}\n").getPath());
            assertTrue(query.initialise());
            String[] countries = {"AU", "AUSTRALIA"};
            assertTrue(query.matchCountry("example.com.au", countries));
            assertTrue(query.matchCountry("referred.net.au", countries));
            // The record is found, but its country NZ is not in the list.
            assertFalse(query.matchCountry("elsewhere.org.au", countries));
            assertFalse(query.matchCountry("unknown.com.au", countries));
            // No configured server matches .com, so the query gives false.
            assertFalse(query.matchCountry("example.com", countries));
            assertTrue(query.matchCountry("example.co.nz", countries));
        } finally {
            first.close();
            second.close();
        }
    }
}
