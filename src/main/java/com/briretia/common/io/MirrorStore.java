package com.briretia.common.io;

import com.briretia.common.filter.utils.Filter;
import com.briretia.common.utils.CompactString;
import com.briretia.common.utils.ExtractorThread;
import com.briretia.common.utils.FileUtils;
import com.briretia.common.utils.ObjectStore;
import com.briretia.common.utils.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

/**
 * This class provide access to a local file mirror of the web
 * to the Gatherer.  It writes the HTML source for each URL to
 * a file which mirrors the layout of the source website.
 */
public final class MirrorStore extends URLStore {

  /**
   * Platform behaviour (encoding, length limits, drive handling) is chosen by checking whether
   * os_name starts with "Windows".
   */
  protected String os_name = System.getProperty("os.name");
  protected String separator = System.getProperty("file.separator");

  private static final boolean buffer_data = true;
  /**
   * MULTILINE lets "^" match at every line start inside the header, not only at its beginning.
   */
  protected static final Pattern length_pattern          = Pattern.compile("^Content-Length: *([0-9]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
  /**
   * DOTALL lets the header span lines, and the reluctant match stops at the first closing tag.
   */
  protected static final Pattern doc_header_pattern      = Pattern.compile("<DOCHDR>(.*?)<\\/DOCHDR>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  protected static final Pattern whitespace_pattern      = Pattern.compile("\\s");

  SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");

  /**
   * Matched against the whole URL with "$", so a query string after the extension hides it.
   */
  protected static final Pattern binaries_pattern = Pattern.compile("(\\.doc|\\.xls|\\.ppt|\\.docx|\\.pdf|\\.pptx)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

  /**
   * Default file name used for URLs that denote a directory
   */
  private static final String BRIRETIA_DEFAULT_FILE = "_default.fun.html";
  
  /**
   * String constant to check for a Windows OS being the OS 
   */
  private static final String WINDOWS_OS = "Windows";
  
  /**
   * Constant that easy toggling for debugging
   */
  private static final boolean debug = false;
  
  /**
   * max file path length
   */
  private static final int  MAX_WINDOWS_PATH_LENGTH = 248;
  
  /**
   * Boolean variable set if inline filtering is enabled.
   */
  protected final static boolean inline_filtering = Boolean.getBoolean("crawler.inline_filtering_enabled");

  /**
   * Check if path length makes sense
   * @param path
   * @return
   */
  private boolean acceptableLength(String path) {
    // Lengths are limited only on Windows, to 248 characters. On other systems every path is
    // accepted.
    boolean length_ok = true;
    if (os_name.startsWith(WINDOWS_OS) && (path.length() > MAX_WINDOWS_PATH_LENGTH)) {      
      length_ok = false;
    }
    return length_ok;
  }
  
  /**
   * Return a boolean indicating whether an
   * equivilent local file exists. 
   * 
   */
  @Override
  public boolean contains(URL url) {
    // The raw mirror file is checked first, then the extracted-text file. FileUtils may give null
    // for that fallback, which counts as absent.
    String path = getPath(url);

    if(path == null) {
      return false;
    }
    
    File stored = new File(path);

    if(!stored.exists()) {
      //try extracted text
      stored = FileUtils.getExtractedFileName(path);
    }
    if(stored == null) {
      return false;
    }
    
    return stored.exists();
  }

  /**
   * Return a boolean indicating whether an
   * equivalent local file exists.
   * 
   * @param url URL to check for
   * @param use_secondary_store Boolean indicating whether to
   *                            use the secondary store.
   * @return boolean indicating whether the URL is stored
   * 
   */
  @Override
  public boolean contains(URL url, boolean use_secondary_store) {
    String path_root = primary_root;
    if(use_secondary_store) {
      path_root = secondary_root;
    }
    String path = getPath(url, path_root);
    if(path == null) {
      return false;
    }
    File stored = new File(path);
    if(!stored.exists()) {
      //try extracted text
      stored = FileUtils.getExtractedFileName(path);
    }
    if(stored == null) {
      return false;
    }
    return stored.exists();    
  }


  /**
   * Change the dirve specification on a Windows machine.
   * Every colon except the one following the drive letter
   * is encoded as '%3A'.
   * @param path of URl
   * @return new path with encoded drive
   */
  private String encodeDriveSpecification(String path) {
    if (!(os_name.startsWith(WINDOWS_OS))) {
      //get out if non-windows machine
      return path;
    }
    // This assumes the path has at least two characters. The colon is kept only when it is the
    // second character, as in "C:". For example "C:\a:b" becomes "C:\a%3Ab".
    String drive_colon = path.substring(1,2);
    path = path.replaceAll("\\:", "%3A"); 
    if(0 == drive_colon.compareTo(":")) {
      path = path.replaceFirst("%3A", ":");
    }
    return path;
  }

  /**
   * Return a byte array containing the HTML source
   * for the specified local URL.
   * @param url URL to retrieve content for
   * @param use_secondary_store Boolean indicating whether to
   *                            use the secondary store.
   * @return byte array contain HTML source
   */
  @Override
  public byte[] getContent(URL url, boolean use_secondary_store) {
    // Content is read up to 10 MB (10 * 1024 * 1024 = 10485760 bytes). Null is returned when the
    // file is missing or the read fails.
    InputStream in = getInputStream(url, use_secondary_store);    
    byte[] raw_bytes = null;
    if(in != null) {
      try {
        // read at most 10 MB
        String content = FileUtils.readInput(in, crawler_log, 10485760);
        // These bytes are the text read back and re-encoded as UTF-8, not the file's bytes as
        // stored.
        raw_bytes = content.getBytes("UTF-8");
      } catch(IOException ioe) {
        String stamp = tf.format(new Date());
        crawler_log.println("MirrorStore: Getting Content: " + ioe + " URL: " + url + " [" + stamp + "]");
        crawler_log.flush();
      } finally {
        try {
          if(in != null) {
            in.close();
            in = null;
          }
        } catch(Exception e) {}
      }
    }
    return raw_bytes;
  }

  /**
   * Return the length of the content of the specified local URL.
   * @param url URL to retrieve content for
   * @param use_secondary_store Boolean indicating whether to
   *                            use the secondary store.
   * @return content-length
   */
  @Override
  public int getContentLength(URL url, boolean use_secondary_store) {
    // The result is -1 when there is no header, no Content-Length line, or a value that does not
    // fit in an int.
    int length = -1;
    String header = getHeader(url, use_secondary_store);

    if(!header.equals("")) {
      Matcher length_matcher = length_pattern.matcher(header);
      if(length_matcher.find()) {
        try {
          String length_string = length_matcher.group(1);
          length = Integer.parseInt(length_string);
        } catch(NumberFormatException ne) {
          length = -1;
        }
      }
    }
    return length;
  }

    /**
     * Return the last modification time of the
     * equivilent local file in the secondary store.
     *
     * If the file does not exist, return -1.
     */
  @Override
  public long getLastModified(URL url) {
    // This always looks in the secondary store, unlike contains(URL), which uses the primary one.
    long time_stamp = -1L;
    
    String path = getPath(url, secondary_root);
    if(path == null) {
      return -1L;
    }

    File stored = new File(path);
    if(!stored.exists()) {
      //try extracted text
      stored = FileUtils.getExtractedFileName(path);
    }
    
    if(stored == null) {
      return -1L;
    }

    // lastModified() gives 0 rather than -1 when the extracted-text fallback file does not exist
    // either.
    time_stamp = stored.lastModified();

    return time_stamp;
  }

  /**
   * Retrieve the HTTP header for the specified URL
   * @param url URL to retrieve header for
   * @param use_secondary_store Boolean indicating whether to
   *                            use the secondary store.
   * @return String containing HTTP header
   */
  @Override
  public String getHeader(URL url, boolean use_secondary_store) {
    BufferedReader in = null;

    String header = "";
    String path_root = primary_root;
    if(use_secondary_store) {
      path_root = secondary_root;
    }

    String path = getPath(url, path_root);
    if(path == null) {
      return header;
    }
    File stored = new File(path);

    if(!stored.exists()) {
      stored = FileUtils.getExtractedFileName(path);
    }
    if(stored == null) {
      return header;
    }
    
    try {
      if(stored.exists()) {
        in = new BufferedReader(new FileReader(stored));
        
        // Only the first 1024 characters are read. A DOCHDR block that does not close within them
        // is not found, and "" is returned.
        char[] cbuf = new char[1024];
        int num_read = in.read(cbuf, 0, cbuf.length);    
        if(num_read > 0) {
          String buffer = new String(cbuf);
          
          // trim off the header added by the crawler
          Matcher doc_header_matcher = doc_header_pattern.matcher(buffer);
          if(doc_header_matcher.find()) {
            // group(0) keeps the <DOCHDR> tags themselves in the returned header.
            header = doc_header_matcher.group(0);
          }            
        }
      }
    } catch(Exception excep) {
      String stamp = tf.format(new Date());
      crawler_log.println("MirrorStore: Getting Header: " + excep + " File: " + stored + " [" + stamp + "]");
      crawler_log.flush();
    } finally {
      try {
        if(in != null) {
          in.close();
          in = null;
        }
      } catch(Exception e) {}
    }
    
    return header;
  }

    /**
     * Extract the file extension from a file
     * name.
     * @param file the file name
     * @return the file's extension
     */
  protected String getFileExtension(String file) {
    String file_extension = "";
    String file_extension_temp = "";
    int quest_index = file.indexOf("?");
    
    if(quest_index != -1) {
      //strip off query string parameters
      file_extension_temp = file.substring(0, quest_index);
    } else {
      file_extension_temp = file;
    } 
    
    // The query string is stripped first, and a dot counts only after the last "/". For example
    // "dir/page.php?x=1.2" gives "php", and "dir.v2/page" gives "".
    int dot_index = file_extension_temp.lastIndexOf(".");
    int slash_index = file_extension_temp.lastIndexOf("/");

    if(dot_index > slash_index) { //File extension character '.' occurs after the last '/' character
      file_extension = file_extension_temp.substring(file_extension_temp.lastIndexOf(".") + 1);
    } else {
      //No file extension
      file_extension = ""; 
    }

    return file_extension;
  }

    /**
     * Return an InputStream containing the HTML source
     * for the specified local URL.
     *
     * @param url URL to retrieve content for
     * @param use_secondary_store Boolean indicating whether to
     *                            use the secondary store.
     * @return InputStream on the stored HTML source, or null
     */
  @Override
  public InputStream getInputStream(URL url,
                                    boolean use_secondary_store) {    
    // The caller owns the returned stream and must close it. Null means the file was missing or
    // could not be opened.
    InputStream instream = null;

    String path_root = primary_root;
    if(use_secondary_store) {
      path_root = secondary_root;
    }

    String path = getPath(url, path_root);
    if(path == null) {
      return null;
    }
    File stored = new File(path);

    if(!stored.exists()) {
      //try extracted text
      stored = FileUtils.getExtractedFileName(path);
    }
    if(stored == null) {
      return null;
    }

    
    try {
      if(stored.exists()) {
        instream = new BufferedInputStream(new FileInputStream(stored));
      }
    } catch(Exception excep) {
      String stamp = tf.format(new Date());
      crawler_log.println("MirrorStore: Getting instream: " + excep + " File: " + stored + " [" + stamp + "]");
      crawler_log.flush();
    }

    return instream;
  }



    /**
     * Return the local path for the specified URL
     * from the primary cache.  
     *
     * The path is formed from the protocol, host, port, and file
     * location, prepended with the local_root value. 
     * 
     * For example:
     * A URL of http://www.site.example/home.php would result
     * in a path of 'local_root/http/www.site.example/home.php'
     * on a UNIX system. A directory URL such as
     * http://www.site.example/ results in
     * 'local_root/http/www.site.example/_default.fun.html'.
     *
     */
  @Override
  public String getPath(URL url) {
    return getPath(url, primary_root);
  }

    /**
     * Return the path of the storage location of the
     * specified URL below the given root.
     * <p>
     * Paths that are too long for Windows are replaced
     * by a path of hashed components.
     */
    public String getPath(URL url, String path_root) {
        String path = null;
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port_number = url.getPort();
        String file = url.getFile();
        String file_extension = ""; //Extension of URL file, only determined on Windows
        String dir_id = "";

        String port = URLUtils.trimDefaultPort(protocol, port_number);
        
        // An empty file or one ending in "/" maps to the default file. For example "/docs/"
        // becomes "docs/_default.fun.html" once the leading "/" is stripped.
        if(file.equals("")) {
            file = BRIRETIA_DEFAULT_FILE;
        }
        if(file.endsWith("/")) {
            file = file + BRIRETIA_DEFAULT_FILE;
        }
        // The leading "/" is dropped because a separator is already inserted before the file part.
        if(file.startsWith("/")) {
            file = file.substring(1);
        }

        // The extension is taken before URL encoding, and only on Windows. It is needed only if
        // the path later proves too long and has to be hashed.
        if(os_name.startsWith(WINDOWS_OS)) {
            //Get file extension for files on a windows machine
            file_extension = getFileExtension(file);
        }
        //URL encode file path
        file = URLEncodeFile(file);

        //A path that climbs out of the store root cannot be mirrored
        if(hasParentSegment(host) || hasParentSegment(file)) {
            crawler_log.println("MirrorStore: Warning: Path of " + url + " leaves the store root, not storing");
            crawler_log.flush();
            return null;
        }

        //construct path
        path = path_root + separator + protocol + separator + host + port + separator + file;  
        //Check if path length is valid
        if(!acceptableLength(path)) {
            //URL encoded file is too long, thus hash contents of file path, and add file extension
            file = hashFile(file, file_extension);
        
            //Re-initialise path in case of unacceptable length
            String original_path = path;
            // The rebuilt path is not length-checked again. For deep URLs the hashed path can
            // still exceed the limit.
            path = path_root + separator + protocol + separator + host + port + separator + file;

            crawler_log.println("MirrorStore: Warning: Length of " +  original_path +  " (" + original_path.length() + ")" 
                                    + " exceeds maximum: " + MAX_WINDOWS_PATH_LENGTH  + " Will store using hashed path: " + path + " (" + path.length() + ")");
            crawler_log.flush();
        }

        //Add directory id
        dir_id = getDirectoryID(path, url);
        // With a directory id the path becomes root/id/protocol/host+port/file. The file part here
        // is the hashed one whenever hashing happened above.
        if (!dir_id.equals("")) {
            path = path_root + separator + dir_id + separator +
                protocol + separator + host + port + separator + file;
        }

        // Path movement and drive encoding run last, so they act on the final path, including any
        // directory id.
        path = handlePathMovement(path);
        //Encodes ':' to '%3A'.
        path = encodeDriveSpecification(path);
        return path;
    }

    /**
     * Check whether a path fragment contains a parent directory segment.
     * @param fragment path fragment, split on both '/' and '\'
     * @return true if any segment is ".."
     */
    private static boolean hasParentSegment(String fragment) {
        if(fragment == null) {
            return false;
        }
        // Both separators are checked because on Windows URLEncodeFile has already turned "/" into
        // "\" before this test runs.
        for(String segment : fragment.split("[/\\\\]")) {
            if(segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

  /**
     * Modifies path to take into account directories that are
     * converted to files when the site owner updates the website
     * e.g. www.site.example/somedir becomes a file, but we still want
     * to store the file in a directory.
     *
     * @param path original path
     * @return processed path
     */
    private String handlePathMovement(String path) {
        //Now check for collision with the default file naming scheme
        File file_handle = new File(path); 

        //Does path already exist and is it a directory?
        if(file_handle.exists() && file_handle.isDirectory()) {
            // When a directory already stands at this path, the document is stored inside it as
            // the default file rather than replacing the directory.
            path = new String(path + separator + "_default.fun.html");
        }

        //Does path not exist but with _default.fun.html as a file?
        if(!file_handle.exists()) {
            // file_handle still points to the original path, so this lookup runs only when that
            // path does not exist at all.
            file_handle = new File(path + separator + "_default.fun.html");
            if(file_handle.exists()) {
                path = file_handle.getPath();
            }
        }

        return path;
    }

    /**
     * Hash file using CompactString class
     * @param file original file name
     * @param file_extension extension to append, may be empty
     * @return file name with each directory component in URL replaced by hash of that component
     */
    private String hashFile(String file, String file_extension) {
        //Hash directory components
        String hash_file_name = "";
        // This splits only on "/", so the whole file part counts as one component if "/" was
        // converted beforehand.
        String[] file_components = file.split("/");    

        for(int i = 0; i < file_components.length; i++) {
            CompactString cs = new CompactString(file_components[i].getBytes());
            int hashCode = cs.hashCode();
            // A negative hash is made positive and marked with a leading "1", so -42 and 142 give
            // the same name. For example "a/b.html" with extension "html" gives "<h1>/<h2>.html".
            if(hashCode < 0) { //Force hash code to be a positive int
                hash_file_name += "1"; 
                hashCode *= -1;
            }
            hash_file_name += hashCode;
            if(i != file_components.length - 1) {
                hash_file_name += separator;  
            } 
        }
      
        file = hash_file_name;

        // The extension is appended after the hashing, so a hashed name still ends in its original
        // extension.
        if(file_extension.length() > 0) {
            //Add back file extension
            file += "." + file_extension;
        }
    
        return file;
    }
    
    
    /**
     * Transfer a URL's contents from the secondary to the primary store
     * @param url URL to transfer
     * @param content not used
     */
    @Override
    public boolean localCopy(URL url, byte[] content) {
        
        //If using a single store, just get the header and log it
        if(primary_root.equals(secondary_root)) {
            // When both stores share one root, nothing is copied. The URL is only logged and the
            // call returns false.
            String header = "";
            if(header_logging) {
                header = getHeader(url, true);
            }

            String primary_path = getPath(url, primary_root);
            logStorage(url, header, primary_path);
            return false;
        }

        boolean transferred_ok = false;
    
        String secondary_path = getPath(url, secondary_root);
        if(secondary_path == null) {
            return false;
        }

        File secondary_file = new File(secondary_path);
        if(!secondary_file.exists()) {
            //Check extracted text
            secondary_file = FileUtils.getExtractedFileName(secondary_path);
        }
        
        if(secondary_file == null || !secondary_file.exists())
          return false;

        String primary_path = getPath(url, primary_root);
        if(primary_path == null){
          return false;
        }

        // A binary document, stored by storeRawData as raw bytes beside a ".fun.txt" header, is
        // copied byte for byte, and its header with the fetch count one higher.
        File secondary_header = new File(secondary_path + ".fun.txt");
        if(secondary_file.getPath().equals(secondary_path) && secondary_header.exists()) {
            String header = "";
            try {
                FileUtils.createMirrorPath(primary_path, manifest_file);
                org.apache.commons.io.FileUtils.copyFile(secondary_file, new File(primary_path));
                header = org.apache.commons.io.FileUtils.readFileToString(secondary_header, Charset.defaultCharset());
                Matcher times_matcher = num_times_fetched_pattern.matcher(header);
                if(times_matcher.find()) {
                    header = URLUtils.setTimesFetched(header, Integer.parseInt(times_matcher.group(1)) + 1);
                }
                org.apache.commons.io.FileUtils.writeStringToFile(new File(primary_path + ".fun.txt"), header, Charset.defaultCharset());
            } catch(IOException | NumberFormatException excep) {
                String stamp = tf.format(new Date());
                crawler_log.println("MirrorStore: Local Copy: " + excep + " Address: " + url + " [" + stamp + "]");
                crawler_log.flush();
                return false;
            }
            logStorage(url, header_logging ? header : "", primary_path);
            return true;
        }

        // This copy keeps the ".pan.txt" suffix so it matches what storeContent writes under
        // inline filtering.
        if(secondary_file.getPath().endsWith(".pan.txt")) {
            primary_path = primary_path + ".pan.txt";
        }

        InputStream in = getInputStream(url, true);
        // read at most 20 MB
        String prev_content = FileUtils.readInput(in, crawler_log, 20971520);

        // The fetch count is read from the secondary copy and incremented by one. The new value is
        // written into the primary copy.
        int prev_times_fetched = getNumTimesFetched(url, true);
        prev_times_fetched++;
        int new_times_fetched = prev_times_fetched;
        prev_content = URLUtils.setTimesFetched(prev_content, new_times_fetched);

        PrintWriter out = null;
        try {
            FileUtils.createMirrorPath(primary_path, manifest_file);
            // Written in UTF-8, the charset that storeContent writes and readInput reads.
            out = new PrintWriter(new BufferedWriter(new java.io.OutputStreamWriter(new FileOutputStream(primary_path), "UTF-8")));
            out.write(prev_content, 0, prev_content.length());
            // PrintWriter keeps write errors to itself until asked.
            if(out.checkError()) {
                throw new IOException("Writing " + primary_path + " failed");
            }
        } catch(IOException excep) {
            String stamp = tf.format(new Date());
            crawler_log.println("MirrorStore: Local Copy: " + excep + " Address: " + url + " [" + stamp + "]");
            crawler_log.flush();
            return false;
        } finally {            
            try {
                if(in != null) {
                    in.close();
                    in = null;
                }
                if(out != null) {
                    out.close();
                    out = null;
                }
            } catch(Exception exce) {}
        }

        // The header is read back from the primary copy just written, so it reflects the updated
        // fetch count.
        String header = "";
        if(header_logging) {
            header = getHeader(url, false);
        }
        logStorage(url, header, primary_path);
        transferred_ok = true;

        return transferred_ok;
    }

    /**
     * Remove the specified URL from local cache.
     *
     * @param url URL to remove
     * @return boolean indicating whether URL was removed
     */
    @Override
    public boolean removeURL(URL url) {
        // The primary-store file goes with its extracted-text (.pan.txt) and header (.fun.txt)
        // companions.
        String path = getPath(url);
        if(path == null) {
            return false;
        }

        boolean removed = false;
        for(String suffix : new String[] {"", ".pan.txt", ".fun.txt"}) {
            if(new File(path + suffix).delete()) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Store the content in a String to the local cache.
     * @param url URL to store
     * @param content String containing document content
     * @param content_type MIME type provided by the web server
     * @return boolean indicating whether URL was stored
     */
    @Override
    public boolean storeContent(URL url, String content, String header, String content_type) {

        boolean stored        = false;
        BufferedOutputStream out = null;
        URL processed_url     = url;
        String path           = "";
        
        //Digest object for generating MD5 checksum from byte array
        MessageDigest m_digest = null;

        if(processed_url != null) {
            path = getPath(processed_url);
        }

        // A null or over-long path makes the call return false without logging.
        if(path == null || !acceptableLength(path)) {
          return stored; // Defaults to false
        }

        // Content that is empty or only whitespace is logged and never stored.
        if(content == null || content.trim().equals("")) {
            crawler_log.println("MirrorStore: Empty Content: " + url);
            crawler_log.flush();
            return stored;
        }

        File stored_file = new File(path);

        //Check for INLINE_FILTERING
        if(inline_filtering){
          // Store inline-filtered content with the '.pan.txt' extension
          path = path + ".pan.txt";
          stored_file = new File(path);

          //If the URL is a binary document then do not filter it inline
          Matcher binary_matcher = binaries_pattern.matcher(url.toString());
          // Binary documents are recognised only by the extension at the end of the full URL
          // string. They are stored unfiltered but still under the ".pan.txt" name.
          if(!binary_matcher.find()) {

            //Attempt to filter the HTML (in memory)
            try{
              InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
              PrintStream ps = new PrintStream(System.out);
              String tmp_filename = url.toString() + ".html";
              content = Filter.filterToHtml(tmp_filename, is, ps, url.toString());
            } catch(Exception excep){
              // If filtering fails, the unfiltered content is stored under the ".pan.txt" path.
              crawler_log.println("MirrorStore: Exception filtering HTML content: " + excep + " for URL: " + url);
            }
          }
        }

        try{
          try {
            m_digest = MessageDigest.getInstance("md5");
            m_digest.reset();
          } catch(NoSuchAlgorithmException nsae) {
            System.out.println(nsae);
          }
          // The checksum is taken over the content after inline filtering and before the header is
          // prepended.
          byte[] raw_bytes = content.getBytes("UTF-8");
          byte[] md5_sum = m_digest.digest(raw_bytes);
          String md5_string = new String(Hex.encodeHex(md5_sum));

          header = generateHeader(url, header, md5_string);

          FileUtils.createMirrorPath(path, manifest_file);

          long time_stamp;
          // An existing file is overwritten only if it was last modified at or before startTime(),
          // so a file already written during this run is kept and the call returns false.
          if(!stored_file.exists() || (((time_stamp = stored_file.lastModified()) <= startTime()))) {
            if(header != null && !header.trim().equals("")) {
              content = header + "\n" + content;
            }
            byte[] byte_sequence = content.getBytes("UTF-8");

            out = new BufferedOutputStream(new FileOutputStream(stored_file));
            out.write(byte_sequence, 0, byte_sequence.length);
               
            // This counts characters, not the UTF-8 bytes written, so multi-byte text is
            // undercounted.
            incrementCounts(content.length());
            
            logStorage(url, header, path);
            stored = true;
          } else {
            crawler_log.println("MirrorStore: Refusing to overwrite existing file: " + stored_file);
            crawler_log.flush();
          }
        } catch(IOException excep) {
          String stamp = tf.format(new Date());
          crawler_log.println("MirrorStore: Storing Content: " + excep + " Address: " + url + " [" + stamp + "]");
          crawler_log.flush();
        } finally {
          try {
            if(out != null){
              out.close();
              out = null;
            }
          } catch(Exception excep) {}
        }
        return stored;
    }


    /**
     * Get data from the specified URL and write it to
     * local filesystem.
     */
    protected long storeRawData(URL url, InputStream instream, long content_length, String header, String content_type) {
        long total_bytes = 0;
        long read_time = -1;
        int header_bytes = 0;
        
        //Digest object for generating MD5 checksum from byte array
        MessageDigest m_digest = null;
        try{
          m_digest = MessageDigest.getInstance("md5");
          m_digest.reset();
        } catch (NoSuchAlgorithmException nsae){
          System.out.println(nsae);
        }
        
        PrintWriter header_out = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        String path = getPath(url);
        if(path == null) {
          return-1;
        }
        if(!acceptableLength(path)) {
          return -1;
        }
        // The header goes to a separate "<path>.fun.txt" file, so the stored file holds only the
        // raw bytes.
        String header_path = path + ".fun.txt";

        try {
          File stored = new File(path);

          FileUtils.createMirrorPath(path, manifest_file);
          out = new BufferedOutputStream(new FileOutputStream(stored));

          in = new BufferedInputStream(instream);

          // Whitespace is removed from the content type so that each binary-log line is the type
          // and the path separated by one space.
          Matcher whitespace_matcher = whitespace_pattern.matcher(content_type);
          content_type = whitespace_matcher.replaceAll("");
          binary_log.println(content_type + " " + path);
          binary_log.flush();
          long start_time = System.currentTimeMillis();
          if(buffer_data) {
            // A content_length of zero or less means the length is unknown. That case falls
            // through to the byte-by-byte loop below.
            if(content_length > 0) {
              int buffer_length = 32768;
              if(content_length < buffer_length) {
                buffer_length = (int)content_length;
              }
              byte[] buffer = new byte[buffer_length];
              int bytes_read = 0;
              // bytes_left caps reads at the declared length, so bytes beyond Content-Length are
              // never copied. max_read shrinks for the last partial block.
              long bytes_left = content_length;
              int max_read = buffer.length;
              while((bytes_read = in.read(buffer, 0, max_read)) != -1) {
                out.write(buffer, 0, bytes_read);
                m_digest.update(buffer, 0, bytes_read);
                total_bytes += bytes_read;
                bytes_left -= bytes_read;
                if(bytes_left == 0) {
                  break;
                } else if(bytes_left < max_read) {
                  max_read = (int)bytes_left;
                }
                // Data is cut off at maxDataBytes even when the stated Content-Length is larger.
                // The truncated bytes are still stored, counted and logged.
                if(total_bytes >= maxDataBytes) {
                  crawler_log.println("MirrorStore: Truncating Data: [" + total_bytes + " bytes] Address: " + url);
                  crawler_log.flush();
                  break;
                }
              }
            } else { // Content-Length unknown so read for maximum loading data
              // With unknown length, each byte is copied and hashed one at a time until end of
              // stream or maxDataBytes.
              int c;
              while((c = in.read()) != -1) {
                out.write(c);
                total_bytes++;
                byte b = (byte)c;
                m_digest.update(b);
                if (total_bytes >= maxDataBytes) {
                  crawler_log.println("MirrorStore: Truncating Data: [" + total_bytes
                      + " bytes] Address: " + url);
                  crawler_log.flush();
                  break;
                }
              }
            }
          }
          read_time = System.currentTimeMillis() - start_time;
          // The checksum covers exactly the bytes written to the file, including after truncation.
          byte[] md5_sum = m_digest.digest();
          String md5_string = new String(Hex.encodeHex(md5_sum));

          if(header != null && !header.trim().equals("")) {
            header = generateHeader(url, header, md5_string);
            File stored_header = new File(header_path);

            FileUtils.createPath(header_path);

            header_out = new PrintWriter(new BufferedWriter(new FileWriter(stored_header)));
            header_out.println(header);
            header_bytes = header.length();

          }
          // The counts include header characters, but the returned total does not.
          incrementCounts(header_bytes + total_bytes);
          logStorage(url, header, path);
        } catch(IOException excep) {
          String stamp = tf.format(new Date());
          crawler_log.println("MirrorStore: " + excep + " Address: " + url + " [" + stamp + "]");
          crawler_log.flush();
        } finally {
          try {
            if(in != null) {
              in.close();
              in = null;
            }
            if(out != null) {
              out.close();
              out = null;
            }
            if(header_out != null) {
              header_out.close();
              header_out = null;
            }
          } catch(Exception exce) {}
        }

        return total_bytes;
    
    }


  /**
     * Store the retrieved source to local filesystem.
     * 
     * @param url 
     * @param instream
     * @param content_length
     * @param header
     * @param content_type
     * @return number of bytes written to disk
     */
    @Override
    public long storeData(URL url, InputStream instream, long content_length, String header, String content_type) {
        
        long bytes_read = -1;

        //Check content-length against max download size
        if((content_length > 0) && (content_length > maxDataBytes)) {
            crawler_log.println("MirrorStore: Refusing to download. Content Length: " + content_length + " > max_download_size: " + maxDataBytes + " Address: " + url);
            crawler_log.flush();
            return -1;
        }
        
      //Check for inline filtering
        if(inline_filtering) {
            bytes_read =  storeExtractedData(url, instream, content_length, header, content_type);  
        } else {
           //No inline filtering -mirror stuff to disk 
            bytes_read = storeRawData(url, instream, content_length, header, content_type);
        }
        return bytes_read;
    }
    
    /**
     * Method to separate out inline filtering from the
     * normal storeData method
     * @param url
     * @param instream
     * @param content_length
     * @param header
     * @param content_type
     * @return content length if text was extracted, otherwise -1
     */
    protected long storeExtractedData(URL url, InputStream instream, long content_length, String header, String content_type) {
        
        long bytes_read = -1;
        long timeout = 45000; // 45 seconds
        String content = "";
        ObjectStore content_store = new ObjectStore();
        ExtractorThread extractor_thread = new ExtractorThread(url, instream, content_store, crawler_log, content_type);
        long start_time = System.currentTimeMillis();
    
        extractor_thread.start();
        // content_store.get waits at most 45 s. A null result means either a timeout or an
        // extraction failure, and the two are told apart by elapsed time only.
        content = (String)content_store.get(timeout);
        if(content == null) {
            long extraction_time = System.currentTimeMillis() - start_time;
            extractor_thread.deactivate();

            String stamp = tf.format(new Date());
            if(extraction_time >= timeout) {
                crawler_log.println("MirrorStore: Extraction timed out: " + url + " [" + stamp + "]");
            } else {
                crawler_log.println("MirrorStore: Error: Extracting text: " + url + " [" + stamp + "]");
            }
            crawler_log.flush();

            extractor_thread.interrupt();
        } else {
            crawler_log.println("Extracted text: " + url);
            crawler_log.flush();
            storeContent(url, content, header, content_type);
            // On success the caller gets the declared content length, or the extracted text's
            // length in bytes when the length was unknown. storeContent's own result is ignored.
            bytes_read = content_length >= 0 ? content_length : content.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        }
        return bytes_read;
    }

    protected String getDirectoryID(String path, URL url) {
        String dir_id = "";

        int dir_number = getDirectoryID(url);
        // Any negative id means no directory id, and the empty string is returned.
        if(dir_number > -1) {
            dir_id = Integer.toString(dir_number);
        }

        return dir_id;
    }


    /**
     * This method will take original file name and url encode
     * compontents which are illegal for storing a file onto disk.
     *
     * Examples:
     *      |  = %7C 
     *
     * @param file original URL path
     * @return URL encoded file path
     */
    protected String URLEncodeFile(String file) {

        // The "%" rule must run before the others, or the "%" of each new escape would be escaped
        // again. For example "a%20?b" becomes "a%2520%3Fb", not "a%252520%253Fb".
        if(os_name.startsWith(WINDOWS_OS)) {
            //Form fix for protocol and escape characters to store URL on Windows
            //Specific order dependencies, don't rearrange
            file = file.replaceAll("\\%", "%25"); //Should go first
            file = file.replaceAll("\\?", "%3F");
            file = file.replaceAll("\\\"", "%22"); //Convert " character to %22
            file = file.replaceAll("\\<", "%3C");
            file = file.replaceAll("\\>", "%3E");
            // Each "/" in the URL path becomes a single backslash on Windows, so the path fragment
            // uses the platform separator from here on.
            file = file.replaceAll("\\/", "\\\\"); //Convert all non-protocol / to \
        }

        //Form fix for Unix systems
        file = file.replaceAll("\\*", "%2A"); //Convert * character to %2A
        file = file.replaceAll("\\|", "%7C"); //Convert | character to %7C
        file = file.replaceAll("\\'", "%27"); //Convert ' character to %27 
        
        return file;
    }
}
