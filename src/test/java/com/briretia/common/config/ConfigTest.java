package com.briretia.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briretia.common.SearchHome;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public SearchHome.Restore restore = new SearchHome.Restore();

    @Test
    public void layeredValuesAndCollectionFolders() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), "news", "urls.search_port=9090", "title=$COLLECTION_NAME at $SEARCH_HOME");
        FileUtils.writeStringToFile(new File(sh, "conf/global.cfg"), "urls.search_port=8888\nmail.smtp.port=2525\n", "UTF-8");
        Config config = new NoOptionsConfig(sh, "news");
        assertEquals("news", config.getCollectionName());
        assertEquals("9090", config.value("urls.search_port"));
        assertEquals("2525", config.value("mail.smtp.port"));
        assertEquals("localhost", config.value("urls.search_hostname"));
        assertEquals("news at " + sh.getAbsolutePath(), config.value("title"));
        assertEquals(9090, config.valueAsInt("urls.search_port", 1));
        assertTrue(config.wasCollectionConfigSet());

        File root = new File(sh, "data/news");
        assertEquals(root.getAbsolutePath(), config.value("collection_root"));
        try {
            config.getCollectionRoot();
            fail("collection root does not exist yet");
        } catch (FileNotFoundException expected) {
        }
        new File(root, "live/log").mkdirs();
        new File(root, "offline/data").mkdirs();
        assertEquals(root, config.getCollectionRoot());
        assertEquals(new File(root, "live/log"), config.getLogDir("live"));
        assertEquals(new File(root, "live/data"), config.getViewRoot("live"));
        assertEquals(new File(root, "offline/data"), config.getDataRoot());

        assertFalse(config.isUpdateStopped());
        config.stopUpdate();
        assertTrue(config.isUpdateStopped());
        config.clearStopUpdate();
        assertFalse(config.isUpdateStopped());

        config.setProgressMessage("Gathering 10 of 20");
        assertEquals("Gathering 10 of 20", config.getProgressMessage());
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            config.getProgressMessage();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void globalOnlyConfigReadsTheSearchHomeOfTheSystemProperty() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), null);
        System.setProperty(Config.SYSPROP_INSTALL_DIR, sh.getPath());
        Config config = new GlobalOnlyConfig();
        assertEquals("padre-sw", config.value("query_processor"));
        assertNull(config.value("collection"));
        assertFalse(config.wasCollectionConfigSet());
    }

    @Test
    public void missingFilesAreReported() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), null);
        try {
            new NoOptionsConfig(sh, "absent");
            fail("no collection.cfg");
        } catch (FileNotFoundException expected) {
        }
        new File(sh, "conf/global.cfg.default").delete();
        try {
            new NoOptionsConfig(sh, "absent");
            fail("no global.cfg.default");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().contains("global.cfg.default"));
        }
    }

    @Test
    public void configureLoggingWritesTheCollectionLog() throws Exception {
        File sh = SearchHome.make(tmp.getRoot(), "news");
        System.setProperty(Config.SYSPROP_INSTALL_DIR, sh.getPath());
        try {
            new NoOptionsConfig("news", "gather.log").configureLogging();
            Logger.getLogger("ConfigTest").info("logged for news");
            File log = new File(sh, "data/news/offline/log/gather.log");
            assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("INFO  [main] ConfigTest - logged for news"));
        } finally {
            LogManager.resetConfiguration();
        }
    }
}
