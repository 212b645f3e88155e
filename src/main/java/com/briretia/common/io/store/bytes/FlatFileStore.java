package com.briretia.common.io.store.bytes;

import com.briretia.common.io.store.RawBytesRecord;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.StoreHints;
import com.briretia.common.io.store.xml.MD5HashFileResolver;
import com.briretia.common.utils.DocHdrUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores each record as plain files under storeRoot. The path is chosen by the MD5 hash file
 * resolver from the key.
 */
public class FlatFileStore implements Store<RawBytesRecord> {

    private static final Log logger = LogFactory.getLog(FlatFileStore.class);

    /** Determines the target file for a given key */
    public MD5HashFileResolver fileResolver = new MD5HashFileResolver();


    private File storeRoot;
    
    public FlatFileStore(File storeRoot) {
        this.storeRoot = storeRoot;
    }
    
    @Override
    public void open() throws IOException {
        // Only checks the root directory; open creates nothing.
        if(!storeRoot.exists()) {
            throw new FileNotFoundException(storeRoot.getAbsolutePath() + " not found");
        } else if (!storeRoot.canWrite()) {
            throw new IOException(storeRoot.getAbsolutePath() + " is not writable");
        }
    }
    
    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public void add(RawBytesRecord r) throws IOException {
        // Only the form that takes metadata and hints is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(RawBytesRecord r, Map<String, String> metadata, StoreHints hints) throws IOException {
        // hints must not be null, since filtered() is called on it below.
        if(r == null || r.getContent() == null) {
            throw new NullPointerException("Record to store must not be null");
        }

        File outputFile = fileForKey(r.getPrimaryKey());
        File outputDir = outputFile.getParentFile();
        // The mkdirs result is ignored. The check below catches a failure, including a path that
        // already exists as a file.
        if(!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            throw new IOException("Error creating output directory: " + outputDir);
        } else {
            // Filtered records go into one .pan.txt file: header first, then content. Unfiltered
            // records get a .fun.txt header file beside a raw content file at the key path.
            // Existing files are overwritten.
            if(hints.filtered()) {
                // If filtered we write a pan file
                outputFile = new File(outputFile + ".pan.txt");
                FileOutputStream fos = new FileOutputStream(outputFile);
                IOUtils.write(DocHdrUtils.mapToDocHdr(metadata), fos);
                IOUtils.write(r.getContent(), fos);
                fos.close();
            } else {
                // Unfiltered write fun file
                File mdFile = new File(outputFile + ".fun.txt");
                FileOutputStream fos = new FileOutputStream(mdFile);
                IOUtils.write(DocHdrUtils.mapToDocHdr(metadata), fos);
                fos.close();
                // Then the unfiltered content
                fos = new FileOutputStream(outputFile);
                IOUtils.write(r.getContent(), fos);
                fos.close();
            }
            logger.info("Stored " + r.getPrimaryKey() + " at " + outputFile);
        }
    }
    
    @Override
    public Map<String, String> getMetadata(String key) throws IOException {
        // Lookup order follows add: the .fun.txt header file, then the .pan.txt file, then a
        // header at the start of the raw file. Returns null when none of these exist.
        File recordFile = fileForKey(key);
        // Unfiltered fun file first
        File mdFile = new File(recordFile + ".fun.txt");
        if(mdFile.exists()) {
            return DocHdrUtils.readDocHdrAsMap(mdFile);
        }
        
        // Else try filtered file
        mdFile = new File(recordFile + ".pan.txt");
        if(mdFile.exists()) {
            return DocHdrUtils.readDocHdrAsMap(mdFile);
        }
        
        // Finally try 1st part of raw file
        if(recordFile.exists()) {
            return DocHdrUtils.readDocHdrAsMap(recordFile);
        } else {
            return null;
        }
    }

    @Override
    public void delete(String key) throws IOException {
        File storedFile = fileForKey(key);
        // The raw file, the filtered .pan.txt and the .fun.txt header all go. A record with none
        // of them is only logged, never thrown.
        boolean deleted = new File(storedFile + ".pan.txt").delete();
        deleted = new File(storedFile + ".fun.txt").delete() | deleted;
        if (!storedFile.delete() && !deleted) {
            logger.warn("Record '" + key + "' could not be deleted (Corresponding file is:" + storedFile +")");
        }   
    }
    
    @Override
    public void empty() throws IOException {
        // Removes everything under the root but keeps the root directory itself.
        FileUtils.cleanDirectory(storeRoot);
    }

    @Override
    public RawBytesRecord get(String key) throws IOException {
        byte[] content;
        
        File input = fileForKey(key);
        
        // The raw file wins. The .pan.txt fallback returns the content with its header stripped.
        // Returns null when neither file exists.
        if(input.exists()) {
            // Load raw file contents
            content = FileUtils.readFileToByteArray(input);
            
        } else {
            // Failing that, look for filtered file and strip its header
            input = new File(input.getAbsolutePath() + ".pan.txt");
            if(!input.exists()) {
                return null;
            } else {
                // ISO-8859-1 maps each byte to one char and back, so the content keeps its bytes.
                content = DocHdrUtils.stripDocHdr(new String(FileUtils.readFileToByteArray(input), "ISO-8859-1")).getBytes("ISO-8859-1");
            }
        }
        
        return new RawBytesRecord(content, key);
    }
    
    @Override
    public boolean isEmpty() {
        // Every stored file counts: a key without extension and a .pan.txt record included.
        Collection<?> files = FileUtils.listFiles(storeRoot, TrueFileFilter.INSTANCE, new MD5HashFileResolver.OneLetterDirectoryFileFilter());
        return files.size()==0;
    }

    /**
     * Each add closes its streams, so nothing is left buffered.
     */
    @Override
    public void flush() throws IOException {
        // Nothing to do here
    }
    
    /**
     * Find the file for the given key, keeping the key's extension
     * 
     * @param key the record key
     * @return the file the record is stored in
     * @throws IOException if the file path cannot be resolved
     */
    private File fileForKey(String key) throws IOException {
        // For key "a/b/page.html", name is "a/b/page" and ext is "html". The resolver maps the
        // name to a path, and ".html" is appended. A key with no extension gives a path ending in
        // a bare dot.
        String name = FilenameUtils.getFullPath(key) + FilenameUtils.getBaseName(key);
        String ext = FilenameUtils.getExtension(key);
        return new File(fileResolver.filepathForKey(storeRoot, name) + "." + ext);
    }
}
