package com.briretia.common;

import java.io.File;
import java.io.IOException;

import com.briretia.common.config.Config;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/** A SEARCH_HOME made in a test folder from the repository's shipped conf/. */
public class SearchHome {

    /** Copies conf/ into root and writes conf/collection/collection.cfg from the given lines. */
    public static File make(File root, String collection, String... collectionCfgLines) throws IOException {
        FileUtils.copyDirectory(new File("conf"), new File(root, "conf"));
        if (collection != null) {
            FileUtils.writeStringToFile(new File(root, "conf/" + collection + "/collection.cfg"),
                String.join("\n", collectionCfgLines) + "\n", "UTF-8");
        }
        return root;
    }

    /** Puts back the install folder a test points the system property at. */
    public static class Restore extends ExternalResource {
        private final String installDir = System.getProperty(Config.SYSPROP_INSTALL_DIR);

        @Override
        protected void after() {
            System.setProperty(Config.SYSPROP_INSTALL_DIR, installDir);
            BriretiaUtils.cachedGlobalConfig = null;
        }
    }
}
