package com.briretia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briretia.common.config.Config;
import com.briretia.common.config.NoOptionsConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public SearchHome.Restore restore = new SearchHome.Restore();

    @Test
    public void emailIsDeliveredThroughTheConfiguredServer() throws Exception {
        Wiser wiser = new Wiser();
        wiser.setHostname("127.0.0.1");
        wiser.setPort(0);
        wiser.start();
        try {
            int port = wiser.getServer().getPort();
            File sh = SearchHome.make(tmp.getRoot(), "news", "mail.smtp.port=" + port);
            Email.sendEmail(new NoOptionsConfig(sh, "news"), Arrays.asList("admin@example.org"),
                "search@example.org", "Update finished", "The news collection was updated. Caf\u00e9 na\u00efve \u2013");
            assertEquals(1, wiser.getMessages().size());
            WiserMessage m = wiser.getMessages().get(0);
            assertEquals("admin@example.org", m.getEnvelopeReceiver());
            assertEquals("Update finished", m.getMimeMessage().getSubject());
            assertEquals("The news collection was updated. Caf\u00e9 na\u00efve \u2013",
                ((javax.mail.Multipart) m.getMimeMessage().getContent()).getBodyPart(0).getContent());
        } finally {
            wiser.stop();
        }
    }

    @Test(timeout = 60000)
    public void lockIsExclusiveAcrossProcesses() throws Exception {
        String path = new File(tmp.getRoot(), "update.lock").getPath();
        Lock lock = new Lock(path);
        lock.lock();
        assertTrue(lock.isLockAcquiredForUs());
        assertEquals("false", tryLockInAnotherProcess(path));
        Process other = Programs.start(java.util.Collections.emptyList(), CoreTest.class, path, "hold");
        BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
        assertEquals("waiting", out.readLine());
        Thread.sleep(500);
        lock.release();
        assertEquals("locked", out.readLine());
        assertTrue(new File(path).exists());
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            assertFalse(lock.tryLock());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        other.getOutputStream().close();
        other.waitFor();
        assertTrue(lock.tryLock());
        lock.release();
    }

    /** Runs main below in a new JVM. */
    static String tryLockInAnotherProcess(String path) throws Exception {
        return Programs.run(java.util.Collections.emptyList(), CoreTest.class, path).trim();
    }

    public static void main(String[] args) throws Exception {
        Lock lock = new Lock(args[0]);
        if (args.length > 1) {
            // Waits for the lock, then holds it until its input closes.
            System.out.println("waiting");
            lock.lock();
            System.out.println("locked");
            System.in.read();
        } else {
            System.out.println(lock.tryLock());
        }
        lock.release();
    }

    @Test
    public void iniFilesAndUserPreferences() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), null);
        FileUtils.writeStringToFile(new File(sh, "admin/users/jane.ini"),
            "# preferences\ntheme = dark\n[reports]\nperiod=weekly\nbroken=a=b\n", "UTF-8");
        System.setProperty(Config.SYSPROP_INSTALL_DIR, sh.getPath());
        BriretiaUser user = new BriretiaUser("jane");
        assertEquals("weekly", user.get("reports", "period"));
        assertEquals("dark", user.get(null, "theme"));
        assertNull(user.get("reports", "broken"));
        assertNull(user.get("absent", "period"));
        BriretiaIniFile ini = new BriretiaIniFile(new StringReader("[a]\nk=v\n"));
        assertTrue(ini.hasSection("a"));
        assertNull(ini.get("k"));
        try {
            new BriretiaUser("nobody");
            fail("no ini file");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void searchUrlsComeFromTheGlobalConfig() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), null);
        System.setProperty(Config.SYSPROP_INSTALL_DIR, sh.getPath());
        BriretiaUtils.cachedGlobalConfig = null;
        assertEquals("http://localhost:8080/search/search.cgi?collection=news&query=caf%C3%A9+bar&profile=p",
            BriretiaUtils.getLocalSearchURL("caf\u00e9 bar", "news", "p").toString());
        assertEquals("http://localhost:8443/search/admin/", BriretiaUtils.getBaseAdminUrl());
        assertEquals("hello world oneil", BriretiaUtils.canonicalizeQueryWords("  \"Hello\",World\t O''Neil "));
    }

    @Test
    public void urlQueryParsesAndDecodes() throws Exception {
        URLQuery q = new URLQuery("query=a+b%21&flag;collection=news&query=second");
        assertEquals("a b!", q.getParam("query"));
        assertEquals(Arrays.asList("a+b%21", "second"), q.getParams("query"));
        assertTrue(q.wasParamSet("flag"));
        assertNull(q.getParam("flag"));
        assertFalse(q.wasParamSet("profile"));
        try {
            new URLQuery("query=%zz").getParam("query");
            fail("bad escape");
        } catch (MalformedURLException expected) {
        }
        try {
            new URLQuery("a=b=c");
            fail("two equals signs");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void textEncodingDateFileAndCollectionHelpers() throws Exception {
        Map<String, String> tags = Text.metaTagsToMap("<meta name=\"DC.Format\" content=\"pdf\"/>\n<META NAME=\"a\" CONTENT=\"b\">\n<p>none</p>");
        assertEquals("pdf", tags.get("DC.Format"));
        assertEquals(Text.metaTagsToMap(Text.mapToMetaTags(tags)), tags);
        assertEquals("00ff10", Text.toHex(new byte[] {0, -1, 16}));

        assertEquals("ISO-8859-1", Encoding.findEncodingFromHtml(new BufferedInputStream(new ByteArrayInputStream(
            "<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n</head>".getBytes()))));
        assertEquals("UTF-8", Encoding.findEncodingFromHtml(new BufferedInputStream(new ByteArrayInputStream(
            "<html><head>\n</head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">".getBytes()))));

        assertTrue(Date.isValidDate(Date.ISO_YYYYMMDD_DATE_FORMAT, "20261217"));
        assertFalse(Date.isValidDate(Date.ISO_YYYYMMDD_DATE_FORMAT, "December"));
        assertFalse(Date.isValidDate(Date.ISO_YYYYMMDD_DATE_FORMAT, "20261341"));
        assertFalse(Date.isValidDate(Date.ISO_YYYYMMDD_DATE_FORMAT, "20261217 10:00"));

        File dir = tmp.newFolder("tree");
        com.briretia.common.File.writeToFile(new File(dir, "b.txt").getPath(), "one");
        com.briretia.common.File.appendToFile(new File(dir, "b.txt").getPath(), " two");
        assertEquals("one two\n", com.briretia.common.File.readEntireFile(new File(dir, "b.txt")));
        com.briretia.common.File.recursiveDelete(dir);
        assertFalse(dir.exists());

        Map<String, Object> counts = new TreeMap<>();
        Map<String, Integer> au = new LinkedHashMap<>();
        au.put("sydney", 3);
        au.put("perth", 9);
        counts.put("au", au);
        counts.put("empty", new HashMap<String, Integer>());
        counts.put("jobs", java.util.Collections.singletonMap("x", 2));
        StringWriter w = new StringWriter();
        Collections.recursivelyWriteOutMap(w, null, counts, null);
        assertEquals("au,perth,9\nau,sydney,3\nempty,\njobs,x,2\n", w.toString());
    }

    @Test
    public void exampleWorkflowJoinsEveryChildAndDropsExcluded() throws Exception {
        Document doc = parse("<!DOCTYPE doc><!-- record --><doc><a>one</a><b>two</b></doc>");
        Workflow workflow = new ExampleWorkflow();
        Document out = workflow.process(doc);
        assertEquals("one, two", out.getElementsByTagName("example").item(0).getTextContent());
        assertNull(workflow.process(parse("<doc><a>one</a><b>exclude-me</b></doc>")));
    }

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
