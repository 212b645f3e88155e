package com.briretia.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** General file utils that expose additional functionality or
  * simplify access to standard java file functionality
  * 
  */
public final class FileUtils {
  
  protected static String separator = System.getProperty("file.separator");
  private static final String BRIRETIA_DEFAULT_FILE = "_default.fun.html";
  
  /**
   * Locks on the writer itself, so concurrent callers sharing one writer never interleave lines.
   * Each line is flushed at once.
   */
  public static void atomicPrintln(PrintWriter shared_log, String msg) {
    
    /* Synchronized I/O */
    synchronized(shared_log) {
      shared_log.println(msg);
      shared_log.flush();
    }
    
  }
  
  /** Same as atomicPrintln
    */
  public static void atomicPrint(PrintWriter shared_log, String msg) {
    
    atomicPrintln(shared_log, msg);
    
  }
  
  // createPath()
  /** Creates the directory path for the specified filename
    *
    * @param filename a complete canonical filename
    * @return true if the directories were created
    */
  public static boolean createPath(String filename)
      throws IOException {
    
    File full_path = new File(filename);
    // A bare name such as "a.txt" has no parent, so getParent() returns null and this constructor
    // throws NullPointerException.
    File parent = new File(full_path.getParent());
    // mkdirs() also returns false when the directory already exists, so false does not by itself
    // mean failure.
    return parent.mkdirs();
    
  }

  /**
    * Creates the entire directory path for the file represented in
    * the specified filename and writes all changes to the FS to the shared
    * log.
    *
    * @param filename a complete canonical filename
    * @param manifest_file a manifest of all (parent) filenames affected
    */
  public static void createMirrorPath(String filename,
      PrintWriter manifest_file) throws IOException {
    
    File full_path = new File(filename);
    File parent = new File(full_path.getParent());
    File tmp_file;
    File new_file = null;
    File default_file;
    boolean debug = false;
    
    // If mkdirs() fails, the usual cause is a regular file sitting where a directory is needed.
    // The canonical form makes the path absolute, so climbing getParent() reaches an existing
    // ancestor.
    if(!parent.mkdirs()) {
      tmp_file = parent.getCanonicalFile();      
      while(!tmp_file.exists()) {
        tmp_file = new File(tmp_file.getParent());
      }    
      // Example: "a/b" is a file and "a/b/c/d.html" is wanted. "a/b" is renamed to "a/b.tmp",
      // "a/b/c" is created, and "a/b.tmp" becomes "a/b/_default.fun.html".
      if(!tmp_file.isDirectory()) {
        new_file = new File(tmp_file + ".tmp");
        if(tmp_file.renameTo(new_file)) {
          parent.mkdirs();
          default_file = new File(tmp_file + separator + BRIRETIA_DEFAULT_FILE);
          if(new_file.renameTo(default_file)) {
            // Only a completed move is logged to the manifest.
            atomicPrintln(manifest_file, default_file.toString());
            if(debug) { 
              System.out.println("FileUtils: " +
                                 "createPath(): Moved: " + tmp_file + " -> " +
                                 default_file);
            }
          }
        }
      }
    }     
    
  }
  
  /** Compress the specified file using gzip and delete the original
    *
    * @param filename file to compress (to <filename>.gz)
    * @return true if compression succeeded, else false */
  public static boolean compressFile(String filename)
    { return compressFile(filename, false, true); }
  
  /** Compress the specified file using gzip, optionally overwriting
    * an existing compressed file
    *
    * @param filename file to compress (to <filename>.gz)
    * @param overwrite overwrite compressed file if it exists
    * @param delete_original delete the uncompressed file afterwards
    * @return true if compression succeeded, else false */
  public static boolean compressFile(String filename, boolean overwrite, boolean delete_original) {
    
    boolean compressed = false;
    BufferedInputStream in = null;
    GZIPOutputStream out = null;
    
    File file_path = new File(filename);
    if(!file_path.exists()) {
      return false;
    }
      
    File compressed_path = new File(filename + ".gz");
    // An existing .gz file is left alone and reported as failure unless overwrite is set.
    if(!overwrite) {
      if(compressed_path.exists()) {
        return false;
      }
    }
        
    // The same 32k size is used for the read buffer, the stream buffers and the copy array.
    int buffer_length = 32768;
    int bytes_read = 0;

    try {
      in = new BufferedInputStream(
        new FileInputStream(file_path), buffer_length);
      out = new GZIPOutputStream(
        new BufferedOutputStream(
          new FileOutputStream(compressed_path)),buffer_length);
      byte buffer[] = new byte[buffer_length];
      while((bytes_read = in.read(buffer,0,buffer_length)) != -1) 
        { out.write(buffer, 0, bytes_read); }
      // Closing finishes the gzip stream; a failure here keeps the original.
      out.close();
      out = null;
      compressed = true;
      if(delete_original) {         
        // The input is closed before deleting, because Windows cannot delete an open file.
        in.close();
        in = null;
        // From here the result is the outcome of the delete, so false can also mean the .gz was
        // written but the original was kept.
        compressed = file_path.delete();
      }
    } catch(IOException excep) {
      System.out.println("FileUtils: Compressing file: " + excep +
                         " File: " + filename);
    } finally {
      try { 
        if(in != null) { in.close(); in = null; }
        if(out != null) { out.close(); out = null; }
      } catch(Exception propagate) { }
    }
        
    return compressed;
  }
  
  /** Decompress the specified gzip file
    *
    * @param filename file to decompress (must end in .gz)
    * @param overwrite overwrite decompressed file if it exists
    * @param delete_original delete the compressed file afterwards
    * @return true if decompression succeeded, else false */
  public static boolean decompressFile(String filename,
      boolean overwrite, boolean delete_original) {
    
    boolean decompressed = false;
    GZIPInputStream in = null;
    BufferedOutputStream out = null;

    // Names without ".gz" are refused, so the stripped name below always differs from the source.
    if(!filename.endsWith(".gz")) {
      return false;
    }
      
    File file_path = new File(filename);
    if(!file_path.exists()) {
      return false;
    }

    // Drops the three characters of ".gz", so "log.txt.gz" becomes "log.txt".
    String decompressed_filename = filename.substring(0, filename.length() - 3);
    File decompressed_path = new File(decompressed_filename);
    if(!overwrite) {
      if(decompressed_path.exists()) {
        return false;
      }
    }
        
    int buffer_length = 32768;
    int bytes_read = 0;

    try {
      in = new GZIPInputStream(
        new BufferedInputStream(
          new FileInputStream(file_path)),buffer_length);
      out = new BufferedOutputStream(
        new FileOutputStream(decompressed_path), buffer_length);
      byte buffer[] = new byte[buffer_length];
      while((bytes_read = in.read(buffer,0,buffer_length)) != -1) 
        { out.write(buffer, 0, bytes_read); }
      out.flush();
      decompressed = true;
      if(delete_original) {         
        in.close();
        in = null;
        decompressed = file_path.delete();
      }
    } catch(IOException excep) {
      System.out.println("FileUtils: Decompressing file: " + excep +
                         " File: " + filename);
    } finally {
      try { 
        if(in != null) { in.close(); in = null; }
        if(out != null) { out.close(); out = null; }
      } catch(Exception propagate) { }
    }
        
    return decompressed;
  }
  
  /**
   * Reads an integer from config, or from the system properties when config is null. Missing,
   * blank and non-numeric values all give -1, so -1 cannot be told apart from a real -1.
   */
  public static int getIntegerProperty(String property,
    Properties config) {
    
    int value = -1;
    String temp = "";
    
    // The "-1" default makes an absent key parse to -1. trim() lets " 42 " parse as 42.
    if(config != null)
      { temp = config.getProperty(property,"-1").trim(); }
    else
      { temp = System.getProperty(property,"-1").trim(); }
    
    if(temp == null ||
       temp.length() == 0) {
      return -1;
    } else {
      try
        { value = Integer.parseInt(temp); } 
      catch(NumberFormatException ne) 
        { value = -1; }
    }
    
    return value;
  }
  
  /**
   * Loads an object from file.
   */
  public static Object loadObject(File object_file) {
    // Returns null when the file is missing or reading fails in any way. The caller must cast the
    // result.
    Object object = null;
    FileInputStream in = null;
    try {
      if(object_file.exists()) {
        in = new FileInputStream(object_file);
        ObjectInputStream object_in = new ObjectInputStream(in);
        object = object_in.readObject();
      } else {
        System.out.println("FileUtils: " + object_file + " does not exist");
      }
    } catch (Exception excep) {
      System.out.println("FileUtils: " + excep);
    } finally {
      try {
        if (in != null) {
          in.close();
          in = null;
        }
      } catch (Exception propagate) {
      }
    }
    
    return object;
  }

  /**
   * Returns null if the file cannot be opened. The writer does not flush automatically, so callers
   * must flush or close it.
   */
  public static PrintWriter openAppend(File append_file) {
    PrintWriter append = null;
    
    try {
      // Open a RandomAccessFile for appendages
      RandomAccessFile raf = new RandomAccessFile(append_file, "rw");
      // Starts at the current end, so existing content is kept and new output is appended.
      raf.seek(raf.length());
      append = new PrintWriter(new FileOutputStream(raf.getFD()));
    } catch (IOException ioe) {
      // do nothing
    }
    
    return append;
  }
  
  /**
   * Reads at most about max_read_size bytes and decodes them as UTF-8. Running out of input early
   * is normal.
   */
  static public String readInput(InputStream in, PrintWriter log, int max_read_size) {
    byte[] input = new byte[16384];
    String content = "";
    int n;
    int inLength = 0;
    
    try {
      /* Read input chunk (16k initial block size) */
      // May not read entire contents, 
      // and that's OK!
      while( inLength < max_read_size &&
             (n = in.read(input, inLength, input.length - inLength)) >= 0) {
        inLength += n;
          
        if (inLength == input.length) { 
          if (inLength < max_read_size) { 
            /* Extend input */
            // Increase memory by 2x up to limit
            int newLength = inLength * 2;
            if(newLength > max_read_size) { newLength = max_read_size; }
            byte[] newinput = new byte[newLength];
            System.arraycopy(input, 0, newinput, 0, inLength);
            input = newinput;
          } else {
            // Logged only when the buffer has reached the cap. Any further input is not read.
            log.println("FileUtils: Truncated input: Length: " + inLength);
          }
        }
      }
    } catch (Exception exp) {
      // Whatever was read before the error is still decoded and returned.
      SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");
      String stamp = tf.format(new Date());
      log.println("FileUtils: ReadInput: " + exp + " [" + stamp + "]");
      log.flush();
    }
    try {
      // A multi-byte character cut off at the cap decodes as a replacement character.
      content = new String(input, 0, inLength, "UTF-8");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return content; 
  }

  public static File getExtractedFileName(String path) {
    File stored = null;
    // Example: "doc.html" maps to "doc.html.pan.txt".
    path = path + ".pan.txt";
    stored = new File(path);
    return stored;
  }
}
