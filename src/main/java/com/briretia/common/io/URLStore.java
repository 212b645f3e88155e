/*
 * Provides the shared base for a store of fetched URLs, holding each one's header block and
 * content, while subclasses supply the actual storage through the abstract lookup and store
 * methods. This class reads metadata fields by regex-searching the header a subclass returns from
 * getHeader, and merges MD5, last-modification-seen and fetch-count fields into a new header. It
 * writes storage, manifest and header log lines and keeps per-instance counts plus totals shared
 * across all instances. setUp must run first, because it assigns the logs, caches and directory
 * count, creates the top-level directories and creates the digest that getCompactSignature uses.
 */
package com.briretia.common.io;

import com.briretia.common.utils.CompactString;
import com.briretia.common.utils.EmptyObject;
import com.briretia.common.utils.FileUtils;
import com.briretia.common.utils.ObjectCache;
import com.briretia.common.utils.ServerInfo;
import com.briretia.common.utils.URLUtils;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class URLStore {

  protected String primary_root = "";
  protected String secondary_root = "";

  /**
   * The per-instance counts change only through incrementCounts and decrementCounts, while the
   * static totals are shared by every instance and updated while holding a lock on the runtime
   * Class object.
   */
  private int count = 0;
  private long byteCount = 0;
  private static volatile int totalCount = 0;
  private static volatile long totalBytes = 0;

  protected long start_time = 0;

  protected PrintWriter crawler_log;
  protected PrintWriter binary_log;
  protected PrintWriter storage_log;
  protected PrintWriter headers_log;
  protected PrintWriter manifest_file;
  protected ObjectCache server_info_cache;
  protected ObjectCache current_store_cache;
  protected ObjectCache prev_store_cache;
  protected int verbose = 0;
  protected boolean restart = false;
  protected int num_top_level_dirs = -1;
  /**
   * The field is static, so each call to setUp overwrites this value for all instances from the
   * crawler.max_files_per_bundle system property.
   */
  protected static int max_files_per_bundle = 100;

  protected MessageDigest message_digest = null;
  protected EmptyObject empty = new EmptyObject();

  protected static final boolean header_logging =
    Boolean.getBoolean("crawler.header_logging");

  protected String separator = System.getProperty("file.separator");

  protected boolean defer_current_info_storage =
    Boolean.getBoolean("crawler.defer_current_info_storage");
  /**
   * MULTILINE lets ^ and $ match at each header line, " *" skips spaces after the colon, and the
   * lazy group stops at that line's end, so group 1 holds the rest of that line only.
   */
  protected static final Pattern last_mod_seen_pattern
    = Pattern.compile("^X-Briretia-Last-Modification-Seen: *(.*?)$",
                      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  protected static final Pattern md5_sum_pattern
    = Pattern.compile("^X-Briretia-MD5: *(.*?)$",
                      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  protected static final Pattern num_times_fetched_pattern
    = Pattern.compile("^X-Briretia-Num-Times-Fetched: *(.*?)$",
                      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  protected int maxDataBytes = 3*1024*1024;

  public abstract boolean contains(URL url);
  public abstract boolean contains(URL url, boolean use_secondary_store);

  public abstract int getContentLength(URL url, boolean use_secondary_store);

  /**
   * Hashing the host sends every URL of one host to the same directory. Masking the sign bit keeps
   * negative hash codes in range: a hash of -7 becomes 2147483641, which gives 1 with four
   * directories. The method returns -1 when num_top_level_dirs is below 1, including before setUp.
   */
  public int getDirectoryID(URL url) {
    int id = -1;
    if(num_top_level_dirs < 1) {
      return id;
    }
    String host = url.getHost();
    int hash = host.hashCode();
    id = (hash & Integer.MAX_VALUE) % num_top_level_dirs;

    return id;
  }

  public abstract long getLastModified(URL url);

  public String getLastModificationSeen(URL url, boolean use_secondary_store) {
    return getFieldValue(url, use_secondary_store, last_mod_seen_pattern);
  }

  public String getMD5(URL url, boolean use_secondary_store) {
    return getFieldValue(url, use_secondary_store, md5_sum_pattern);
  }

  /**
   * A missing header or missing field yields "" from getFieldValue, which parseInt rejects, so the
   * result is -1.
   */
  public int getNumTimesFetched(URL url, boolean use_secondary_store) {
    int num = -1;
    String number =
      getFieldValue(url, use_secondary_store, num_times_fetched_pattern);
    try {
      num = Integer.parseInt(number);
    } catch(NumberFormatException nfe) {
      num = -1;
    }
    return num;
  }

  /**
   * Only the first match is used. The result is "" when the header is empty or lacks the field.
   * The header returned by getHeader must not be null, because equals is called on it.
   */
  protected String getFieldValue(URL url, boolean use_secondary_store,
                                 Pattern pattern) {
    String value = "";
    String header = getHeader(url, use_secondary_store);
    if(!header.equals("")) {
      Matcher matcher = pattern.matcher(header);
      if(matcher.find()) {
        value = matcher.group(1);
      }
    }
    return value;
  }

  public abstract byte[] getContent(URL url, boolean use_secondary_store);

  /**
   * The bytes are decoded as UTF-8. The first <DOCHDR> block is removed together with its trailing
   * newline, using case-insensitive matching with dot matching newlines so a multi-line header is
   * removed. The rest is trimmed and re-encoded, and null content is returned as null.
   */
  public byte[] getContentWithoutHeaders(URL url,
                                         boolean use_secondary_store) {
    byte[] raw_bytes = getContent(url, use_secondary_store);
    String content = "";
    if(raw_bytes != null) { // There is content
      try {
        content = new String(raw_bytes, "UTF-8");
        content = content.replaceFirst("(?is)<DOCHDR>(.*?)<\\/DOCHDR>\n", "");
        content = content.trim(); // Get rid of extraneous \n's and spaces
        raw_bytes = content.getBytes("UTF-8");
      } catch(UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return raw_bytes;
  }

  /* Add the relevant X-Briretia metadata fields to the HTTP response
     header. Lines must be separated by \n. */
  public String generateHeader(URL url, String header, String md5_string) {

    // The MD5 line goes just before the first closing tag. A header without </DOCHDR> is left
    // unchanged here.
    header = header.replaceFirst("</DOCHDR>",
                                 "X-Briretia-MD5: " + md5_string +
                                 "\n</DOCHDR>");

    // The previous values come from the secondary store (true), which setUp makes the primary root
    // when no secondary path is given.
    String prev_last_mod_seen = getLastModificationSeen(url, true );
    String prev_md5_sum = getMD5(url, true);

    // When the digest differs, the header only gains the MD5 line. When it matches, an existing
    // Last-Modification-Seen line is replaced with the earlier value, but none is added if absent.
    // The fetch count becomes the previous count plus one, so 3 becomes 4, and a missing count
    // (-1) becomes 0.
    if(md5_string.equals(prev_md5_sum)) {
      // MD5 hasn't changed, ignore any Last-Modified & Last-Modification-Seen
      // headers, and use the previous last modification seen instead
      Matcher last_mod_matcher = last_mod_seen_pattern.matcher(header);
      if(last_mod_matcher.find()) {
        header = last_mod_matcher.replaceFirst(
                                               "X-Briretia-Last-Modification-Seen: " + prev_last_mod_seen);
      }
      int prev_times_fetched = getNumTimesFetched(url, true);
      int new_times_fetched = ++prev_times_fetched;
      header = URLUtils.setTimesFetched(header, new_times_fetched);
      crawler_log.println("MD5 unchanged for URL: " + url +
                          " Using last seen modification date: "
                          + prev_last_mod_seen);
    }
    return header;
  }

  public abstract String getHeader(URL url, boolean use_secondary_store);

  public abstract InputStream getInputStream(URL url, boolean use_secondary_store);

  public abstract String getPath(URL url);

  public void close() {}

  public boolean isEmpty() {
    return ( count == 0 );
  }

  public abstract boolean localCopy(URL url, byte[] content);

  /* Update metadata on server statistics, and write to headers log if
   * desired */
  public void logBasicStorage( URL url, String header ) {

    // URL successfully stored, update stored_urls in current ServerInfo object
    if(verbose > 2) {
      crawler_log.println("Stored: " + url );
    }
    ServerInfo server_info = URLUtils.getServerInfo( server_info_cache, url );
    if ( server_info != null ) {
      server_info.stored_urls++;
    }
    else {
      crawler_log.println("Store: No Server Info object currently available for: " + url );
    }

    // Log response headers
    if ( header_logging && !header.equals("") ) {
      FileUtils.atomicPrintln( headers_log, header );
    }
  }

  /**
   * This overload writes the bare URL to the storage log.
   */
  public void logStorage(URL url, String header) {

    logBasicStorage(url, header);

    // Add log entry in the storage log
    FileUtils.atomicPrintln(storage_log, url.toString() );
  }

  /* Also records the storage path in the manifest file */
  public void logStorage(URL url, String header, String storage_path) {

    // It chains through the two-argument overload, so the storage log gets the bare URL before the
    // manifest gets the path.
    logStorage(url, header);

    // Add entry in the manifest file
    FileUtils.atomicPrintln( manifest_file, storage_path );
  }

  /**
   * The storage line is space-separated, for example the URL followed by "2 4096 1500 1200" for
   * bundle 2, offset 4096, size 1500 and content length 1200. No manifest entry is written.
   */
  public void logStorage(URL url, String header, int bundle_number,
                         int offset, int size, int content_length) {

    logBasicStorage(url, header);

    // Add log entry in the storage log
    String storage_line = new String(url.toString() + " "
                                     + bundle_number
                                     + " "
                                     + offset
                                     + " " + size
                                     + " "
                                     + content_length);
    FileUtils.atomicPrintln( storage_log, storage_line );

  }

  public abstract boolean removeURL(URL url);

  public int size() {
    return count;
  }

  public long bytes() {
    return byteCount;
  }

  public void setDataLimit(int maxBytes) {
    maxDataBytes = maxBytes;
  }

  public long totalBytes() {
    return totalBytes;
  }

  public int totalSize() {
    return totalCount;
  }

  /**
   * This replaces the total shared by all instances but leaves this instance's own count as it is.
   */
  public void setTotalSize(int size) {
    synchronized(getClass()) {
      totalCount = size;
    }
  }
  
  /**
   * The instance fields are changed without a lock. The two static totals are updated in separate
   * synchronized blocks, so a reader can see one changed before the other.
   */
  protected void decrementCounts(long bytes) {
    count--;
    byteCount -= bytes;

    synchronized(getClass()) {
      totalCount--;
    }

    synchronized(getClass()) {
      totalBytes -= bytes;
    }
  }
  
  protected void incrementCounts(long bytes) {
    count++;
    byteCount += bytes;
    
    synchronized(getClass()) {
      totalCount++;
    }
    
    synchronized(getClass()) {
      totalBytes += bytes;
    }
    
  }
  public long startTime() {
    return start_time;
  }

  public abstract boolean storeContent(URL url, String header, String content, String md5_string);

  public abstract long storeData(URL url, InputStream input_stream, long content_length, String header, String md5_string);

  /**
   * MD5 is a required algorithm on standard Java platforms. If lookup failed anyway,
   * message_digest would stay null.
   */
  protected void setDigest() {
    try {
      message_digest = MessageDigest.getInstance("md5");
    } catch(NoSuchAlgorithmException nsae) {
      System.out.println(nsae);
    }
  }

  /**
   * The signature is the 16-byte MD5 of the URL string's bytes in the platform default charset, so
   * equal URL strings give equal signatures. One digest instance serves every call on this store.
   */
  public CompactString getCompactSignature(URL url) {
    byte[] hash = message_digest.digest(url.toString().getBytes());
    return new CompactString(hash);
  }

  public void setUp(String primary_path,
                    String secondary_path,
                    ObjectCache server_info_cache,
                    ObjectCache current_store_cache,
                    ObjectCache prev_store_cache,
                    PrintWriter crawler_log,
                    PrintWriter binary_log,
                    PrintWriter storage_log,
                    PrintWriter headers_log,
                    PrintWriter manifest_file,
                    int num_top_level_dirs,
                    int verbose) {
    // An empty secondary path falls back to the primary path, so lookups that use the secondary
    // store read the primary root.
    primary_root = primary_path;

    if(secondary_path.equals("")) {
      secondary_path = primary_path;
    }

    secondary_root = secondary_path;
    this.server_info_cache = server_info_cache;
    this.current_store_cache = current_store_cache;
    this.prev_store_cache = prev_store_cache;
    this.crawler_log = crawler_log;
    this.binary_log = binary_log;
    this.storage_log = storage_log;
    this.headers_log = headers_log;
    this.manifest_file = manifest_file;
    this.num_top_level_dirs = num_top_level_dirs;
    this.verbose = verbose;

    // Set the maximum number of files per bundle
    try {
      // The property value is trimmed before parsing. A non-numeric value falls back to 100.
      String config_value = System.getProperty("crawler.max_files_per_bundle",
                                               "100").trim();

      max_files_per_bundle = Integer.parseInt(config_value);
    } catch(NumberFormatException ne) {
      max_files_per_bundle = Integer.parseInt("100");
    }
    // Fairly simple initialization of subdirectories in our path
    if ( num_top_level_dirs > 0 ) {
      // The directories are named 0 to num_top_level_dirs-1 under the primary root, matching the
      // range getDirectoryID returns.
      for(int i = 0; i < num_top_level_dirs; i++) {
        String dir = primary_root + separator + i;
        File directory = new File(dir);
        if(!directory.exists()) {
          directory.mkdirs();
        }
      }
    }

    setDigest();

    // The start time is taken last, in milliseconds since the epoch, and is returned by startTime.
    Date date = new Date();
    start_time = date.getTime();

  }
}
