package com.briretia.common.io.store.xml;

import com.briretia.common.Text;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Maps primary keys to nested file paths using the hex MD5 of the key, spreading files over
 * one-character folders.
 */
public class MD5HashFileResolver {
    
    /**
     * One digester per resolver; digest() resets it after each call.
     */
    private MessageDigest digester;
    
    /**
     * The length of the the filename, which will hold the MD5-encoded version
     * of the primary key.
     */
    public static final int FILENAME_LENGTH = 32;
    
    public MD5HashFileResolver() {
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        }
    }
    
    /**
     * Encodes a primary key into a filepath.
     * 
     * @param root Root folder of the store
     * @param key Primary key to encode
     * @return Path of the file for the key, without extension
     * @throws IOException
     */
    public String filepathForKey(File root, String key) throws IOException {
        // key.getBytes() uses the platform default charset. An MD5 digest is 16 bytes, which gives
        // the 32-character FILENAME_LENGTH.
        final String filename = Text.toHex(digester.digest(key.getBytes()));
        String directory = root.getAbsolutePath();
        // The first four hex characters become four folder levels, e.g. "ab3f…" goes under
        // a/b/3/f. OneLetterDirectoryFileFilter relies on this.
        directory += File.separator + filename.substring(0, 1);
        directory += File.separator + filename.substring(1, 2);
        directory += File.separator + filename.substring(2, 3);
        directory += File.separator + filename.substring(3, 4);
        return directory + File.separator + filename;
    }
    
    public static class MD5XmlFileFilter implements IOFileFilter {
        /**
         * Deems files to be accepted if their bare names match the length of
         * the resolver.
         */
        public boolean accept(File pathname) {
            // Exactly one dot is required, so "x.xml.bak" or a name with no extension is rejected.
            String[] fileName = pathname.getName().split("\\.");
            if (fileName.length == 2) {
                return fileName[0].length() == FILENAME_LENGTH;
            }
            return false;
        }
        
        public boolean accept(File directory, String fileName) {
            return accept(new File(directory, fileName));
        }
    }
    
    public static class OneLetterDirectoryFileFilter implements IOFileFilter {
        /**
         * Deems files to be accepted if their names are one character long.
         */
        public boolean accept(File pathname) {
            // Accepts any one-character name, matching the folder levels built by filepathForKey.
            return (pathname.getName().length() == 1);
        }
        
        public boolean accept(File directory, String fileName) {
            return accept(new File(directory, fileName));
        }
    }
}
