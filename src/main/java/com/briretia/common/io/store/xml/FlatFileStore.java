package com.briretia.common.io.store.xml;

import com.briretia.common.Xml;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.StoreHints;
import com.briretia.common.io.store.XmlRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * An {@link XmlRecord}store which uses a flat-file disk store to hold the
 * objects.
 * </p>
 * <p>
 * Note that this is only intended as a stopgap
 * implementation - it does not make use of efficient indexing, serialisation,
 * or threading. Attempting to use this implementation with larger data sets
 * will result in very poor performance.
 */
public class FlatFileStore implements Store<XmlRecord> {
    
    /** Logger */
    private static Logger logger = Logger.getLogger(FlatFileStore.class);
    
    /** File extension for stored documents */
    private static final String FILE_EXTENSION = "xml";
    
    /** File system location for the stored files */
    private File storeRoot;
    
    /** Filename encoder */
    private MD5HashFileResolver fileResolver = new MD5HashFileResolver();
    
    /**
     * Construct a FlatFileStore at the given path.
     * 
     * @param storeRoot
     *            The storage location.
     */
    public FlatFileStore(File storeRoot) {
        this.storeRoot = storeRoot;
    }
    
    /**
     * <p>This method is not supported by this store.</p>
    {@inheritDoc}
     */
    @Override
    public void add(XmlRecord r, Map<String, String> metadata, StoreHints hints) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * <p>This method is not supported by this store.</p>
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
    public synchronized void add(XmlRecord r) throws IOException {
        
        // Check Parameters
        if (r == null || (r.getContent() == null)) {
            throw new NullPointerException("Record to store should not be null");
        }
        
        // Just save the xml into a file
        String key = r.getPrimaryKey();
        // The key is hashed into a nested path, e.g. root/a/b/3/f/ab3f….xml. A null key fails in
        // the resolver with NullPointerException.
        String outputFile = fileResolver.filepathForKey(storeRoot, key) + "."
                + FILE_EXTENSION;
        
        // An existing file for the same key is replaced; this only logs a warning.
        if (new File(outputFile).exists()) {
            logger.warn("Overwriting an existing stored item for key " + key);
        }
        // Make sure the parent directories exists
        File outputDir = new File(outputFile).getParentFile();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // Checked again because mkdirs can fail, or a plain file may already occupy the folder
        // path.
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            throw new IOException("Error creating output directory: "
                    + outputDir);
        } else {
            FileOutputStream fos = new FileOutputStream(outputFile);
            // IOUtils.write with a String and a stream encodes using the platform default charset.
            IOUtils.write(Xml.toString(r.getContent()), fos);
            fos.close();
            logger.debug("Stored record with key " + key + " at " + outputFile);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void delete(String key) throws IOException {
        String storedFile = fileResolver.filepathForKey(storeRoot, key) + "."
                + FILE_EXTENSION;
        // Deleting a key with no stored file only logs a warning; no exception is thrown.
        if (!new File(storedFile).delete()) {
            logger.warn("Record '" + key + "' could not be deleted"
                    + " (Corresponding file is:" + storedFile + ")");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public XmlRecord get(String key) throws IOException {
        
        // Returns null when no file exists for the key. Parse errors become RuntimeException, and
        // other IOExceptions propagate.
        String inputFile = fileResolver.filepathForKey(storeRoot, key) + "."
                + FILE_EXTENSION;
        
        try {
            File file = new File(inputFile);
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from stored files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            
            return new XmlRecord(doc, key);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (FileNotFoundException fnfe) {
            return null;
        }
    }
    
    /** Does nothing. */
    @Override
    public void open() throws IOException {
    }
    
    /**
    {@inheritDoc}
    */    
    @Override
    public void flush() throws IOException {
        // Does nothing
    }

    /**
    {@inheritDoc}
    */    
    @Override
    public void close() throws IOException {
        // Does nothing
    }
    
    /**
     * Deletes all stored records.
     */
    @Override
    public void empty() throws IOException {
        // Removes everything under storeRoot but keeps the root itself.
        if (storeRoot.exists()) {
            FileUtils.cleanDirectory(storeRoot);
        }
    }

    /**
    {@inheritDoc}
    */    
    @Override
    public boolean isEmpty() {
        // Counts only files with a 32-character base name and one dot, found under one-letter
        // folders. Any other file leaves the store empty.
        Collection<?> files = FileUtils.listFiles(storeRoot,
         new MD5HashFileResolver.MD5XmlFileFilter(), 
         new MD5HashFileResolver.OneLetterDirectoryFileFilter());
        return files.size() == 0;
    }
}
