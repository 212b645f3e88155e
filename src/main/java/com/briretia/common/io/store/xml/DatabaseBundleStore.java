package com.briretia.common.io.store.xml;

import com.briretia.common.Xml;
import com.briretia.common.io.BundleStore;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.StoreHints;
import com.briretia.common.io.store.XmlRecord;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.FileUtils;
import com.briretia.common.utils.ObjectCache;
import com.briretia.common.utils.Table;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Bundle file store
 */
public class DatabaseBundleStore implements Store<XmlRecord> {
    
    /** Log4j logger */
    private static final Logger logger = Logger
    .getLogger(DatabaseBundleStore.class);

    
    /** Root file folder */
    private File storeRoot;

    /** Disk location prefix for the store cache files */
    private String storeCacheLocation = null;

    /** Folder to put new bundles relative to store root */
    private String bundleStoreDirectory = null;
 
    /** Number of top level bundle directories */
    private static final int numTopLevelBundleDirectories = 100;
    
    /** Size of the store cache */
    private static final int cacheSize = 300000;

    /** Table containing info on servers */
    private ObjectCache serverInfoCache;

    /** Cache tracking which bundles are in this store iteration */
    private ObjectCache currentStoreCache;

    /** Cache of which bundles were in store iteration prior to this one */
    private ObjectCache previousStoreCache;

    /** Low level bundle instance */
    private BundleStore backendBundleStore;

    /**
     * Set up a new bundle store
     *
     * @param storeRoot Location of file system to use to store the bundles
     */
    public DatabaseBundleStore(File storeRoot) throws IOException {
        // storeRoot must be set before the setup call, because every cache and bundle path is
        // derived from it.
        this.storeRoot = storeRoot;
        logger.debug("Creating new bundle store object");
        initializeBackendFiles();
    }

    /**
     * Perform one time set up of all backend C bundle stuff
     *
     * @throws IOException Files could not be initialised
     */
    private void initializeBackendFiles() throws IOException {
        // An existing root counts as success. Otherwise success depends on mkdirs, which returns
        // false if any part of the path could not be made.
        final File storeRootDir = storeRoot;
        final boolean storeRootDirCreated;
        if (storeRootDir.exists()) {
            storeRootDirCreated = true;
        } else {
            storeRootDirCreated = storeRootDir.mkdirs();
        }
        logger.debug("Store root: " + storeRootDir.getAbsolutePath());
        // The isDirectory check means a plain file sitting at storeRoot is rejected with
        // IOException rather than used.
        if (storeRootDirCreated && storeRootDir.exists()
                && storeRootDir.isDirectory()) {
            // getStoreCacheHash and getStoreCacheData append to storeCacheLocation, so it must be
            // assigned first. For example, storeRoot /data/s gives /data/s/bundle_store.hash,
            // /data/s/bundle_store.data and the bundle folder /data/s/bundles/.
            storeCacheLocation = storeRoot + "/bundle_store";
            bundleStoreDirectory = storeRoot + "/bundles/";        
        } else {
            throw new IOException("bad store root: " + storeRoot);
        }
        // Setup cache meta data files if they do not exist
        final File storeCacheHashLocation = getStoreCacheHash();
        // createNewFile runs only when the file is absent, so cache files from an earlier run are
        // kept and can be restored.
        if (!storeCacheHashLocation.exists()) {
            storeCacheHashLocation.createNewFile();
        }
        assert storeCacheHashLocation.exists();
        assert storeCacheHashLocation.canWrite();
        final File storeCacheDataLocation = getStoreCacheData();
        if (!storeCacheDataLocation.exists()) {
            storeCacheDataLocation.createNewFile();
        }
        assert storeCacheDataLocation.exists();
        assert storeCacheDataLocation.canWrite();

        // Runs after the cache files exist so that restore reads the files just checked.
        restoreAllCaches();
    }

    /**
     * Reinitialise all in memory cache objects due to filesystem changes.
     */
    private void restoreAllCaches() {
        // The current-iteration cache is the only one read back from disk. A new cache is set up
        // only when restore fails, with both initial and maximum capacity equal to cacheSize
        // (300000).
        currentStoreCache = new DiskCache();
        /*
         * Read from existing cache on disk if it exists
         */
        final boolean storeCacheRestored = currentStoreCache.restore(storeCacheLocation);
        if (!storeCacheRestored) {
            logger.debug("Bundle store not restored, creating");
            final String cacheName = storeCacheLocation;
            final int initialCapacity = cacheSize;
            final int maxCacheSize = cacheSize;
            final boolean storeValues = true;
            currentStoreCache.setUp(cacheName, initialCapacity, maxCacheSize,
             storeCacheLocation, storeValues);
        }
        // The server info and previous-iteration caches start as new Tables on every rebuild and
        // are never restored.
        serverInfoCache = new Table();
        previousStoreCache = new Table();

        // The backend holds the cache objects built above, so replacing the caches also means
        // replacing the backend, as done here.
        backendBundleStore = setUpBundleStore(serverInfoCache, 
         previousStoreCache, currentStoreCache);
    }

    /**
     * Set up the low level C bundle stuff
     */
    private BundleStore setUpBundleStore(ObjectCache newServerInfoCache,
     ObjectCache newPreviousStoreCache, ObjectCache newCurrentStoreCache) {
        final BundleStore bundleStore = new BundleStore();
        // The secondary path is empty; get always passes useSecondaryStore as false.
        final String secondaryPath = "";
        // All five backend log streams share one writer on stderr.
        final PrintWriter log = new PrintWriter(System.err);
        final int verbosity = 0;
        bundleStore.setUp(bundleStoreDirectory, secondaryPath, newServerInfoCache,
          newCurrentStoreCache, newPreviousStoreCache, log, log, log, log,
          log, numTopLevelBundleDirectories, verbosity);
        return bundleStore;
    }

    /**
     * Get a handle on the underlying store cache hash data
     *
     * @return File representing the store cache hash data
     */
    private File getStoreCacheHash() {
        final File resultFile = new File(storeCacheLocation + ".hash");
        return resultFile;
    }

    /**
     * Get a handle on the underlying store cache key and value data
     *
     * @return File representing the store cache key and value data
     */
    private File getStoreCacheData() {
        final File resultFile = new File(storeCacheLocation + ".data");
        return resultFile;
    }

    /**
     * <p>This method is not supported by the underlying store.</p>
    {@inheritDoc}
     */
    @Override
    public void add(XmlRecord r, Map<String, String> metadata, StoreHints hints) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * <p>This method is not supported by the underlying store.</p>
    {@inheritDoc}
     */
    @Override
    public Map<String, String> getMetadata(String key) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void add(XmlRecord r) throws IOException {
        // A null record, primary key or serialised content is rejected with
        // IllegalArgumentException before anything is written.
        if (r == null) {
            throw new IllegalArgumentException("null record");
        }
        final String primaryKey = r.getPrimaryKey();
        if (primaryKey == null) {
            throw new IllegalArgumentException("null key");
        }
        logger.debug("Adding record with key: " + primaryKey);
        final String recordContent = Xml.toString(r.getContent());
        if (recordContent == null) {
            throw new IllegalArgumentException("null document");
        }
        final String intendedURL = getBundleStoreKey(primaryKey);
        final URL url;
        try {
            url = new URL(intendedURL);
        } catch (MalformedURLException mue) {
            throw new IOException("Generated bad URL '" + intendedURL
                + "' from key '" + primaryKey + "'");
        }
        // The briretia_url field value is inserted as read into the BASE HREF line of the
        // document header.
        final String baseHref = Xml.valueInField(r.getContent(), "briretia_url");
        final String header = new StringBuilder()
        .append("<DOCHDR>\n<BASE HREF=\"").append(baseHref).append("\">\n")
        .append("Content-Type: text/xml\n").append("</DOCHDR>\n")
        .toString();
        final String contentType = "content_type";
        final boolean allow_overwriting_compressed_bundle = true;
        // The bundle name is looked up before storing so that a bundle which exists only as .gz
        // can be unpacked first.
        final String bundleFilename = backendBundleStore.getBundleFile(url,
         contentType, allow_overwriting_compressed_bundle);
        logger.debug("Adding data to bundle: " + bundleFilename);
        final File uncompressedBundleFile = new File(bundleFilename);
        final File compressedBundleFile = new File(bundleFilename + ".gz");

        // After flush, bundles exist only as .gz. The bundle is unpacked beside the .gz, which is
        // kept so the backend can append to the plain file.
        if (!uncompressedBundleFile.exists() && compressedBundleFile.exists()) {
            logger.debug("On-the-fly decompressing bundle: "
             + compressedBundleFile);
            final boolean overwrite = true;
            final boolean deleteOriginal = false;
            FileUtils.decompressFile(compressedBundleFile.getAbsolutePath(),
             overwrite, deleteOriginal);
        }
        
        final boolean storeSuccess = backendBundleStore.storeContent(url,
         recordContent, header, contentType, allow_overwriting_compressed_bundle);

        // A backend failure is raised as an unchecked RuntimeException, not an IOException.
        if (!storeSuccess) {
            throw new RuntimeException("Store failure");
        }

        // The record must land in the same bundle that was unpacked above; a different name
        // afterwards is treated as an error.
        final String bundleFilenamePostStore = backendBundleStore.getBundleFile(url,
         contentType, allow_overwriting_compressed_bundle);

        if (!bundleFilename.equals(bundleFilenamePostStore)) {
            throw new RuntimeException("Bundle name pre-store " + bundleFilename
             + " differs to post-store " + bundleFilenamePostStore);
        }
    }

    /**
    {@inheritDoc}
    <p>Note that currently this implementation does not do any record caching.
    </p>
    */
    @Override
    public XmlRecord get(String key) throws IOException {
        // Returns null when the backend does not know the URL or returns no content.
        if (key == null) {
            throw new IllegalArgumentException("null key");
        }
        logger.debug("Getting record with key: " + key);
        XmlRecord result = null;
        final String intendedURL = getBundleStoreKey(key);
        final URL url;
        try {
            url = new URL(intendedURL);
        } catch (MalformedURLException mue) {
            throw new IOException("Generated bad URL '" + intendedURL
             + "' from key '" + key + "'");
        }
        boolean useSecondaryStore = false;
        if (backendBundleStore.contains(url)) {
            final byte[] rawContent = backendBundleStore.getContent(url,
             useSecondaryStore);
            if (rawContent != null) {
                result = getResultFromBundleContent(rawContent, key);
            }
        }
    
        return result;
    }

    /**
    {@inheritDoc}
    */
    @Override
    public boolean isEmpty() {
        // The store cache holds every record stored, also those of earlier flushes and runs.
        return currentStoreCache.isEmpty();
    }

    /**
     * Compress all bundles in the store directory - if they are not already
     * compressed.
     */
    private void compressBundles() {
        // For each plain file, any older .gz copy is deleted and rebuilt, so the .gz always
        // reflects the latest plain content. Files already ending in .gz are skipped.
        final File bundleDir = new File(bundleStoreDirectory);
        assert bundleDir.isDirectory();
        final ArrayList<File> bundleFiles = com.briretia.common.File
        .getAllSubfiles(bundleDir);
        for (File f : bundleFiles) {
            if (!fileIsCompressed(f)) {
                final String compressedFilename = f.getAbsolutePath() + ".gz";
                final File compressedFile = new File(compressedFilename);
                if (compressedFile.exists()) {
                    logger.debug("Deleting compressed version: "
                     + compressedFile);
                    compressedFile.delete();
                }
                logger.debug("Compressing uncompressed bundle: " + f);
                FileUtils.compressFile(f.getAbsolutePath());
                assert compressedFile.exists();
            }
        }
    }

    /**
     * <p>Commit all changes since the last time this method was run to the
     * on disk version of the bundle store, forcing the bundle store to write
     * cache and bundle data to disk.</p>
    {@inheritDoc}
    */
    @Override
    public void flush() {
        // Order matters. Closing the caches writes them to disk, bundles are compressed, and
        // caches and backend are rebuilt from the written files. Plain bundles are removed only
        // after their .gz copies exist.
        logger.debug("Commit");
        serverInfoCache.close();
        currentStoreCache.close();
        previousStoreCache.close();
        compressBundles();
        restoreAllCaches();
        final File bundleDir = new File(bundleStoreDirectory);
        final ArrayList<File> bundleFiles = com.briretia.common.File
        .getAllSubfiles(bundleDir);
        for (File f : bundleFiles) {
            // Only names accepted by fileIsBundle that lack a .gz suffix are deleted.
            if (fileIsBundle(f) && !fileIsCompressed(f)) {
                logger.debug("Deleting uncompressed file: " + f);
                f.delete();
            }
        }
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void empty() {
        // Removes both cache metadata files and the whole bundles folder; the store root itself is
        // left in place and the store is ready for new records.
        logger.debug("Empty - deleting all bundle data");
        // The only way to empty the bundle store is to delete all the data
        File sch = getStoreCacheHash();
        if (sch.exists()) {
            sch.delete();
        }
        File scd = getStoreCacheData();
        if (scd.exists()) {
            scd.delete();
        }
        final File bundleDir = new File(bundleStoreDirectory);
        if (bundleDir.exists()) {
            com.briretia.common.File.recursiveDelete(bundleDir);
        }
        // The caches and backend are rebuilt over the emptied files, so later adds are kept.
        try {
            initializeBackendFiles();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void open() throws IOException {
        // Nothing for this file based store.
    }

    /**
     * Check to see if the supplied file is compressed
     * @param f File to check
     * @return True if the file is a compressed file - that is, the filename has a .gz
     * extension.
     */
    private boolean fileIsCompressed(File f) {
        final String filename = f.getName();        
        // At least one character must precede ".gz", so a file named just ".gz" does not count as
        // compressed.
        final Pattern compressedPattern = Pattern.compile(".+\\.gz$");
        final Matcher compressedFilenameMatcher = compressedPattern.matcher(filename);
        return compressedFilenameMatcher.matches();
    }

    /**
     * Check to see if the supplied file is a bundle (compressed or uncompressed)
     * @param f File to check
     * @return True if the file is a bundle
     */
    private boolean fileIsBundle(File f) {
        final String filename = f.getName();        
        final Pattern bundlePattern = Pattern.compile("^bundle");
        final Matcher bundleFilenameMatcher = bundlePattern.matcher(filename);
        return bundleFilenameMatcher.lookingAt();
    }

    /**
     * Extract an XmlRecord representation from the content stored in a bundle.
     * @param rawContent Bundle data
     * @param key Primary key for the record
     * @return XmlRecord representation of the content
     */
    private XmlRecord getResultFromBundleContent(byte[] rawContent, String key) {
        String content = null;
        try {
            // UTF-8 must be supported on every Java platform, so content is not left null by this
            // catch.
            content = new String(rawContent, 0, rawContent.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from stored content
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Matches the layout add writes: <PanDOC><DOCHDR>header</DOCHDR>payload</PanDOC>.
            // DOTALL lets the multi-line header match. For
            // "<PanDOC><DOCHDR>\nx\n</DOCHDR>\n<a/>\n</PanDOC>", group 1 is "<a/>".
            final Pattern bundleStoreContentRegex = Pattern.compile(
                "<PanDOC>\\s*<DOCHDR>.*?</DOCHDR>\\s*(.*?)\\s*</PanDOC>\\s*",
                Pattern.DOTALL);
            final Matcher bundleStoreContentMatcher = bundleStoreContentRegex
            .matcher(content);
            final boolean match = bundleStoreContentMatcher.matches();
            final int numCaptured = bundleStoreContentMatcher.groupCount();
            // When the layout does not match, doc stays null and a record with a null document is
            // returned.
            if (match && numCaptured > 0) {
                final String capture = bundleStoreContentMatcher.group(1);
                doc = db.parse(new InputSource(new StringReader(capture)));
            } else {
                logger.debug("No XML content parsed");
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            throw new RuntimeException(pce);
        } catch (SAXException saxe) {
            saxe.printStackTrace();
            throw new RuntimeException(saxe);
        }
        final String primaryKey = key;
        return new XmlRecord(doc, primaryKey);
    }

    /**
     * Translate a primary key into a URL key for the bundle store
     * @param key Primary key for the record
     * @return key
     */
    private String getBundleStoreKey(String key) {
        return "http://bundle.briretia.com/" + key;
    }
    
    /**
     * <p>This method is not supported by the DatabaseBundleStore store.</p>
    {@inheritDoc}
     */
    @Override
    public void delete(String key) throws IOException {
        throw new UnsupportedOperationException(
         "Delete operation is not supported by " + DatabaseBundleStore.class);
    }

    /**
    {@inheritDoc}
    */    
    @Override
    public void close() throws IOException {
        // Nothing for this file based store.
    }
}
