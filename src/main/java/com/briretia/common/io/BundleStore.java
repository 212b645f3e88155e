package com.briretia.common.io;

import com.briretia.common.utils.ExtractorThread;
import com.briretia.common.utils.FileUtils;
import com.briretia.common.utils.ObjectCache;
import com.briretia.common.utils.ObjectStore;
import com.briretia.common.utils.ServerInfo;
import com.briretia.common.utils.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Hex;

/**
 * The BundleStore object is used to store and retrieve bundle files from disk.
 * All bundles are stored according to the hierarchy described in the URLStore class.
 */

public final class BundleStore extends URLStore {

    protected String separator = System.getProperty("file.separator"); 
    
    /**
     * Formats timestamps for log lines as hours, minutes, seconds and milliseconds.
     */
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");
    
    /**
     * MULTILINE lets the match start on any header line. For example, "Content-Length: 1234"
     * yields 1234.
     */
    protected static final Pattern length_pattern = 
        Pattern.compile("^Content-Length: *([0-9]+)", Pattern.MULTILINE);
    
    /**
     * Non-greedy with DOTALL, so it matches the first header block even when that block spans
     * lines.
     */
    protected static final Pattern doc_header_pattern = 
        Pattern.compile("<DOCHDR>(.*?)<\\/DOCHDR>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    private boolean debug = false;
    
    /**
     * Method to check if URL is stored in the current store
     */
    public boolean contains(URL url) {
        // Keyed by getCompactSignature(url), the same key recordStorageInfo uses when storing.
        return current_store_cache.contains(getCompactSignature(url));
    }
    
    /**
     * Method to check if a URL is stored in the current or previous store
     */
    public boolean contains(URL url, boolean use_secondary_store) {
        // True selects the previous store only, and the current store is not consulted.
        ObjectCache cache = current_store_cache;
        if (use_secondary_store) {
            cache = prev_store_cache;
        }
        
        return cache.contains(getCompactSignature(url));
    }

    
    /**
     * Method to get content for a given URL from a bundle file.
     */
    public byte[] getContent(URL url, boolean use_secondary_store) {
        byte[] content = null; // Assume no cached version of content
        GZIPInputStream in = null;
        
        // Use the current or previous store
        ObjectCache cache = current_store_cache;
        String store_root = primary_root;
        if (use_secondary_store) {
            cache = prev_store_cache;
            store_root = secondary_root;
        }

        if (debug) {
            System.out.println("DBG: BundleStore: store_info " + cache.getClass());
            if (cache.isEmpty()) {
                System.out.println("DBG: BundleStore: cache is empty");
            }
        }
        
        StoreInfo store_info = (StoreInfo) cache.get(getCompactSignature(url));
        if (store_info == null) {
            // Can't fetch it
            if (debug) {
                System.out.println("DBG: BundleStore: store info is null in getContent()");
            }
            return null;
        }
        
        int bundle_number = store_info.getBundleNumber();
        int offset = store_info.getOffset();
        int size = store_info.getSize();
        
        // Now use the number to read in the bundle file
        String filename = getPath(url, store_root, "") + "-" + bundle_number + ".gz";
        if (filename == null) {
            // Filename can't be null
            if (debug) {
                System.out.println("DBG: BundleStore: filename is null in getContent()");
            }
            return null;
        }
        File file_path = new File(filename);
        if (!file_path.exists()) {
            String stamp = tf.format(new Date());
            crawler_log.println("BundleStore: getContent: bundle file does not exist: " + file_path + " for URL: " + url + " [" + stamp + "]");
            crawler_log.flush();

            return null;
        }
        
        // Now read in file
        try {
            in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file_path)), size);
            if (in != null) {
                // Skip ahead to the byte offset    
                int skipped = skip(in, offset);
                // If the bundle ends before the offset, content stays null.
                if (skipped == offset) {   
                    // Read in rest of file
                    content = new byte[size];
                    int bytes_left = size;
                    int bytes_read = 0;
                    int buffer_offset = 0;
                    // Reads until size bytes arrive or the stream ends. A bundle that ends early
                    // leaves the tail of the array as zero bytes, and that array is still
                    // returned.
                    while (bytes_left > 0 && (bytes_read = in.read(content, buffer_offset, content.length - buffer_offset)) >= 0) {
                        buffer_offset += bytes_read;
                        bytes_left -= bytes_read;
                    }
                }
            }
        } catch(IOException excep) {
            String stamp = tf.format(new Date());
            crawler_log.println("BundleStore: getContent: " + excep + " Address: " + url + " [" + stamp + "]");
            crawler_log.flush();
        } finally {
            try {
                // Failures while closing are ignored so they do not replace the result.
                if (in != null) {
                    in.close();
                    in = null;
                }                
            } catch(Exception e) {
            }
        }
        
        return content;
    }
    

    /**
     * Method to get the length of content from the header, 
     * assuming the URL is from the current bundle store
     */
    public int getContentLength(URL url, boolean use_secondary_store) {
        // Returns -1 when there is no entry. It also returns -1 when the stored header had no
        // Content-Length.
        int length = -1;
        ObjectCache cache = current_store_cache;
        if (use_secondary_store) {
            cache = prev_store_cache;
        }
        
        StoreInfo store_info = (StoreInfo) cache.get(getCompactSignature(url));
        if (store_info != null) {
            // Stored the length in the info
            length = store_info.getContentLength();
        }
        
        return length;
    }


    /**
     * Method to get header for a given URL from a bundle file.
     * 
     * Note: Header is saved for updating header when used in a new store
     */
    public String getHeader(URL url, boolean use_secondary_store) {
        String header = "";
        byte[] content = getContent(url, use_secondary_store);
        if (content == null) {
            return "";
        }
        
        // Returns "" when there is no record or no DOCHDR block. Otherwise it returns the first
        // block, including its tags.
        String buffer = new String(content);
        
        // Get Headers
        Matcher doc_header_matcher = doc_header_pattern.matcher(buffer);
        if (doc_header_matcher.find()) {
            // Have header for this URL
            header = doc_header_matcher.group(0);
        }
        return header;
    }
    
    
    /**
     * Method to get content length from a header using a regular expression
     * 
     * @param header string containing header from URL
     * @return length of content specified by the Content-Length header, otherwise -1
     */
    protected int getLengthFromHeader(String header) {
        int length = -1;
        
        // Now get length
        Matcher length_matcher = length_pattern.matcher(header);
        if (length_matcher.find()) {
            // Found Length, which should be in first group
            try {
                String length_string = length_matcher.group(1);
                // A digits-only match can still overflow an int, for example "Content-Length:
                // 3000000000". That overflow ends up as -1.
                length = Integer.parseInt(length_string);
            } catch(NumberFormatException ne) {
                length = -1;
            }
        }
        return length;
    }
    

    /**
     * This method for the BundleStore calls doesn't make any real sense
     * 
     * @param url
     * @return -1
     */
    public long getLastModified(URL url) {
        return -1;
    }

    /**
     * This method for the BundleStore calls doesn't make any real sense
     * 
     * @param url
     * @return null
     */
    public InputStream getInputStream(URL url, boolean use_secondary_storage) {
        return null;
    }
    
    /**
     * Method to get the full path for a given URL. 
     * The path depends on the base directory that must be specified by the user.
     * The replicating directories are added automatically.
     */
    public String getPath(URL url) {
        return getPath(url, primary_root, "");
    }
    
    /**
     * Method to get the full path for a given URL. 
     * The path depends on the base directory that must be specified by the user.
     * The replicating directories are added automatically.
     * The secondary root path is used to retrieve paths from the repository specified for incremental crawling.
     */
    public String getPath(URL url, String path_root, String content_type) {
        // url.getProtocol is always in lower case.
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port_number = url.getPort();
        String port = URLUtils.trimDefaultPort(protocol, port_number);

        // The top level directory uses a remainder to determine which directory this
        // url should be placed under. This helps partition the repository.
        String dir_id = "";
        // A number above -1 adds a partitioning directory level. For example, root "/data",
        // directory 3, http, host example.com and an empty port string give
        // "/data/3/http/example.com/bundle".
        int dir_number = getDirectoryID(url);
        if (dir_number > -1) {
            dir_id = dir_number + separator;
        }

        // bundle will be the BundleStore extension
        String path = path_root + separator + dir_id + protocol + 
            separator + host + port + separator + "bundle"; 

        return path;
    }
    
    
    /**
     * Method to generate an existing bundle file based on the following conditions:
     * 1. ServerInfo Object has a bundle_current_number set with a valid bundle_file_path
     * 2. Bundle file is not compressed (thus it is open)
     * 3. Bundle file has fewer than max_files_per_bundle number of URLs
     * 
     * @param url java.net.URL object for URL being developed
     * @param content_type extension used by generateBundleFiles tool that indicates extracted
     *                     content or indicates the document extension
     * @param allow_overwriting_compressed_bundle if true, do not gzip the previous bundle file
     *                                            and allow records to overwrite this existing bundle file.
     *                                            This parameter is relevant for the assemble stage when a partial
     *                                            recrawl is being assembled.
     * @return String representing path of bundle file or empty String
     * @throws IOException
     */
    public String getBundleFile(URL url, String content_type, boolean allow_overwriting_compressed_bundle) throws IOException {
        int bundle_number = 0;
        String bundle_file = "";
        File tmp_file = null;

        // Get ServerInfo object of servername for URL address
        ServerInfo server_info = URLUtils.getServerInfo(server_info_cache, url);
        
        // bundle_active is set by getBundleStream once a stream has been opened. Until then, no
        // current bundle is reused.
        if (server_info.bundle_active) {
            
            bundle_number = server_info.bundle_number;

            // Get bundle path
            bundle_file = getPath(url, primary_root, content_type) + "-" + bundle_number;
            
            tmp_file = new File(bundle_file + ".gz");
            // A .gz file with this number means the bundle was already closed. Unless overwriting
            // is allowed, the record goes to a new bundle.
            if (tmp_file.exists() && !allow_overwriting_compressed_bundle) {
                // URL should be added to a different bundle file
                // Provide report
                crawler_log.println("BundleStore: Previous compressed bundle: " + bundle_file + ".gz");

                // A new bundle is chosen below
                bundle_file = "";
            }
            
            // Every max_files_per_bundle stored URLs, the current bundle is gzipped and a new
            // number is taken. With a limit of 100, this happens when stored_urls is 0, 100, 200
            // and so on. A limit of zero makes this line throw ArithmeticException.
            if ((server_info.stored_urls % max_files_per_bundle) == 0) {
                boolean compressed = FileUtils.compressFile(bundle_file);

                // Provide report
                if (verbose > 2 && compressed) {
                    String stamp = tf.format(new Date());
                    crawler_log.println("BundleStore: Compressed bundle: " + bundle_file + " [" + stamp + "]");
                    crawler_log.flush();
                }
                
                // A new bundle is chosen below
                bundle_file = "";
            }
        }

        if (bundle_file.equals("")) {
            // When overwriting is allowed, the current number is reused even if its .gz exists.
            // New records are then appended to the uncompressed file with that number.
            if (allow_overwriting_compressed_bundle) {
                // Utilizing the previous bundle number
                bundle_number = server_info.bundle_number;
            } else {
                // increment bundle number and create a new bundle
                bundle_number = ++server_info.bundle_number;
            }
            
            bundle_file = getPath(url, primary_root, content_type) + "-" + bundle_number;
            if (bundle_file != null) {
                tmp_file = new File(bundle_file);
                // If the bundle file already exists, it is already in the manifest file
                if (!tmp_file.exists()) {
                    // Create path for parent directories to this file
                    FileUtils.createPath(bundle_file);
    
                    // Provide report
                    if (verbose > 2) {
                        String stamp = tf.format(new Date());
                        crawler_log.println("BundleStore: Created new bundle: " +  
                                    bundle_file + " [" + stamp + "]");
                        crawler_log.flush();
                    }
                    
                    // Okay, created new bundle, write to file
                    FileUtils.atomicPrintln(manifest_file, bundle_file + ".gz");
                }
            }
        }
        
        return bundle_file;
    }
    
    /**
     * Method to get an OutputStream for the current bundle file. The file will be opened
     * based on the following conditions:
     * 1. ServerInfo Object has a bundle_current_number set with a valid bundle_file_path
     * 2. Bundle file is not compressed (thus it is open)
     * 3. Bundle file has fewer than max_files_per_bundle number of URLs
     * 
     */
    protected OutputStream getBundleStream(URL url_object, String content_type) throws IOException {
        return getBundleStream(url_object, content_type, false);
    }
    
    /**
     * Method to get an OutputStream for the current bundle file. The file will be opened
     * based on the following conditions:
     * 1. ServerInfo Object has a bundle_current_number set with a valid bundle_file_path
     * 2. Bundle file is not compressed (thus it is open)
     * 3. Bundle file has fewer than max_files_per_bundle number of URLs
     * 
     * @param url_object java.net.URL object for URL being developed
     * @param content_type extension used by generateBundleFiles tool that indicates extracted
     *                     content or indicates the document extension
     * @param allow_overwriting_compressed_bundle if true, do not gzip the previous bundle file
     *                                            and allow records to overwrite this existing bundle file.
     *                                            This parameter is relevant for the assemble stage when a partial
     *                                            recrawl is being assembled.
     * @return Newly opened OutputStream object representing the current bundle file
     * @throws IOException
     */
    protected OutputStream getBundleStream(URL url_object, String content_type,
                                           boolean allow_overwriting_compressed_bundle) throws IOException {
        OutputStream outstream = null;
        File b_file = null;

        // Get ServerInfo object of servername for URL address
        ServerInfo server_info = URLUtils.getServerInfo(server_info_cache, url_object);
        if (server_info != null) {
            String bundle_file = getBundleFile(url_object, content_type, allow_overwriting_compressed_bundle);
            if (bundle_file == null) {
                // There should always be a bundle file available
                crawler_log.println("BundleStore: getBundleStream: null bundle file for URL: " + url_object);
                
                return null;
            }
            
            b_file = new File(bundle_file);
                        
            // Open OutputStream Object for Bundle
            RandomAccessFile raf = new RandomAccessFile(b_file, "rw");
            long file_length = raf.length();
            raf.seek(file_length);
            
            outstream = new BufferedOutputStream(new FileOutputStream(raf.getFD()));

            server_info.bundle_active = true;
            // bundle_offset is the byte position where the next record starts. The int cast limits
            // usable offsets to below 2 GB.
            server_info.bundle_offset = (int) file_length;        
        } else {
            // Server_info should not be null
            String stamp = tf.format(new Date());
            crawler_log.println("BundleStore: getBundleStream: No ServerInfo Object exists for: " + url_object + " [" + stamp + "]");
            crawler_log.flush();
        }

        return outstream;
    }
    
    /**
     * Method to copy the content for a given URL from the previous store to the new bundle
     * 
     * @param url
     * @param content previously retrieved content for this URL
     * @return true if copied successfully, false otherwise
     */
    public boolean localCopy(URL url, byte[] content) {
        boolean copied = false;
        OutputStream out = null;

        // Get ServerInfo object of servername for URL address
        ServerInfo server_info = URLUtils.getServerInfo(server_info_cache, url);
        if (server_info != null) {
            // Get some information from the previous store
            int prev_bundle_number = 0;
            int prev_offset = 0;
            int size = 0;
            int content_length = 0;
            StoreInfo store_info = (StoreInfo) prev_store_cache.get(getCompactSignature(url));
            
            if (store_info == null) {
                // Can't copy
                return false;
            }
            
            prev_bundle_number = store_info.getBundleNumber();
            prev_offset = store_info.getOffset();
            size = store_info.getSize();
            content_length = store_info.getContentLength();
            
            // Null content means the record must be read again from the previous store's bundle.
            if (content == null) {
                // We have a URL that should be copied
                // We must fetch the content anew and update the header
                content = getContent(url, true);
            }
            
            if (content == null) {
                // Couldn't fetch the old content for this URL, 
                // we can't write
                return false;
            }
            
            try {
                // Setup the new stream
                out = getBundleStream(url, "");
                
                // Setup the content buffer, and get the header
                String prev_content = new String(content, "UTF-8");
                String header = "";
                
                // Get Headers
                Matcher doc_header_matcher = doc_header_pattern.matcher(prev_content);
                if (doc_header_matcher.find()) {
                    // Have header for this URL
                    header = doc_header_matcher.group(0);
                }
                
                // Determine how many times this document has been fetched
                // and increment
                int prev_times_fetched = getNumTimesFetched(url, true);
                prev_times_fetched++;
                int new_times_fetched = prev_times_fetched;
                
                // Write new headers into content string
                prev_content = URLUtils.setTimesFetched(prev_content, new_times_fetched);
                
                // Now reset the content of this record to these headers
                content = prev_content.getBytes("UTF-8");
                
                // Get the current state of the outputstream
                int new_bundle_number = server_info.bundle_number;
                // Both values are taken before the write, so they mark where this record starts.
                int new_offset = server_info.bundle_offset;
                
                // Write the URL content
                out.write(content, 0, content.length);
                
                // Set our global variables
                server_info.bundle_offset += content.length;
            
                // Record the Info of storing URL in log file
                recordStorageInfo(url, header, new_bundle_number, new_offset, content.length, content_length);
    
                copied = true;
                
                if (verbose > 3) {
                    // Provide extra report
                    crawler_log.println("BundleStore: Copied: " + url + " " + prev_offset + " " + new_offset + " " + prev_bundle_number + " " + new_bundle_number + " " + content_length + " " + size);
                    crawler_log.flush();
                }
            } catch(IOException excep) {
                String stamp = tf.format(new Date());
                crawler_log.println("BundleStore: Local Copy: " + excep + " Address: " + url + " [" + stamp + "]");
                crawler_log.flush();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch(Exception e) {
                }
            }
        } else {
            String stamp = tf.format(new Date());
            crawler_log.println("BundleStore: localCopy: No ServerInfo Object exists for: " + url + " [" + stamp + "]");
            crawler_log.flush();
        }
        
        return copied;
    }
    
    /**
     * Method to remove a URL from the store
     * IMPORTANT: This method only returns false for the BundleStore
     * It is impossible to remove content from a text file, thus it is never done
     */
    public boolean removeURL(URL url) {
        return false;
    }


    /**
     * Method to record storage information about a stored URL into a log file
     * 
     */
    public void recordStorageInfo(URL url, String header, int bundle_num, 
                                              int offset, int size, int content_length) {
        // When deferring, current_store_cache is left untouched and only the log receives the
        // placement details. Otherwise the cache is updated, so contains and getContent on the
        // current store find the URL.
        if (defer_current_info_storage) {
            logStorage(url, header, bundle_num, offset, size, content_length);
        } else {
            // Store state of URL, so we know where to find it in the current bundle file
            StoreInfo store_info = new StoreInfo(bundle_num, offset, size, content_length);
            current_store_cache.put(getCompactSignature(url), store_info);

            // Log storage of URL
            logStorage(url, header);
        }
    }


    /**
     * Method to skip through an InputStream.
     */
    protected int skip(InputStream instream, int offset) throws IOException {
        // The stream is read and discarded in chunks of up to 8192 bytes. The result is less than
        // the offset only when the stream ends first.
        byte[] buffer = new byte[8192];
        int bytes_read = 0;
        int bytes_left = offset;
        int bytes_to_read = 0;
        
        // A zero or negative offset skips nothing and returns 0.
        while (bytes_left > 0) {
            bytes_to_read = Math.min(buffer.length, bytes_left);
            bytes_read = instream.read(buffer, 0, bytes_to_read);
            if (bytes_read < 0) {
                // End of stream
                break;
            } else {
                // Decrement count of what's left to skip
                bytes_left -= bytes_read;
            }
        }

        // Return number of bytes that have been skipped	
        int skipped = offset - bytes_left;
        return skipped;
    }

    

    /**
     * Method to store content in the current bundle file. The bundle file used
     * will be set by getBundleStream. See getBundleStream for available criteria.
     * 
     * @param url_object java.net.URL object for URL being developed
     * @param content string representation of content to be stored
     * @param header original HTTP headers of content
     * @param content_type extension used by generateBundleFiles tool that indicates extracted
     *                     content or indicates the document extension
     * @return true if stored successfully
     */
    public boolean storeContent(URL url_object, String content, String header, String content_type) {
        return storeContent(url_object, content, header, content_type, false);
    }
    
    /**
     * Method to store content in the current bundle file. The bundle file used
     * will be set by getBundleStream. See getBundleStream for available criteria.
     * 
     * @param url_object java.net.URL object for URL being developed
     * @param content string representation of content to be stored
     * @param header original HTTP headers of content
     * @param content_type extension used by generateBundleFiles tool that indicates extracted
     *                     content or indicates the document extension
     * @param allow_overwriting_compressed_bundle if true, this URL will overwritten any
     *                                            previous records if it exists in a previously
     *                                            closed bundle file. This parameter is relevant
     *                                            for the assemble stage of a partial recrawl.
     * @return true if stored successfully
     */
    public boolean storeContent(URL url_object, String content, String header, String content_type, boolean allow_overwriting_compressed_bundle) {
        boolean stored = false;

        // Get the next available byte offset and file_id from ServerInfo Object
        int bundle_number = -1;
        int offset = 0;
        byte [] byte_sequence; // For storing bytes in file
        int content_length = -1;
        String stamp;
        
        // Buffer is initialized if needed
        MessageDigest m_digest = null;

        OutputStream out = null;
        try {
            // Get bundle stream if possible
            out = getBundleStream(url_object, content_type, allow_overwriting_compressed_bundle);

            // Get ServerInfo object of servername for URL address
            ServerInfo server_info = URLUtils.getServerInfo(server_info_cache, url_object);

            if ((out != null) && (server_info != null)) {
                
                // Empty or whitespace-only content is logged and not written, and the method
                // returns false. The bundle stream has still been opened and marked active by this
                // point.
                if (content == null || content.trim().equals("")) {
                    // The content is empty, log and don't write it
                    crawler_log.println("BundleStore: Empty Content: " + url_object);
                    crawler_log.flush();
                } else {
                    try {
                        // Okay, no issues with null content, can be written
                        m_digest = MessageDigest.getInstance("md5");
                        m_digest.reset();
                    } catch(NoSuchAlgorithmException nsae) {
                        System.out.println(nsae);
                    }
        
                    // Create bytes for message digest
                    byte [] raw_bytes = null;
                    try {
                        raw_bytes = content.getBytes("UTF-8"); 
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Generate MD5 sum
                    byte [] md5_sum = m_digest.digest(raw_bytes);
                    String md5_string = new String(Hex.encodeHex(md5_sum));

                    // Generate header for url, 
                    // based on whether or not this URL has been seen before in the repository 
                    header = generateHeader(url_object, header, md5_string);

                    // We must create content here to determine it's length
                    if (header != null && !header.trim().equals("")) {
                        // There is a header
                        // Now set the content to include the header 
                        content = header + "\n" + content;
                        
                        // Determine the content length
                        content_length = getLengthFromHeader(header);
                    }
                    
                    // Now write out the content
                    content = "<PanDOC>\n" + content + "\n</PanDOC>\n";

                    // Write to file 
                    byte_sequence = content.getBytes("UTF-8");

                    // Get the current state of the outputstream
                    offset = server_info.bundle_offset;
                    bundle_number = server_info.bundle_number;

                    // Write the URL
                    out.write(byte_sequence, 0, byte_sequence.length);

                    // Set our global variables
                    server_info.bundle_offset += byte_sequence.length;
                    // Size in bytes, as offsets and reads in the bundle are byte based
                    int content_size = byte_sequence.length;
                    
                    // Increment our counts
                    incrementCounts(content_size);
            
                    // Record the Info of storing URL in log file
                    recordStorageInfo(url_object, header, bundle_number, offset, content_size, content_length);
                    
                    stored = true;
                }
            } else {
                stamp = tf.format(new Date());
                crawler_log.println("BundleStore: Error: Unable to get outputstream and/or ServerInfo object: " + url_object + " [" + stamp + "]");
                crawler_log.flush();
            }
        }
        catch(IOException excep) {
            stamp = tf.format(new Date());
            crawler_log.println("BundleStore: Storing Content: " + excep + " Address: " + url_object + " [" + stamp + "]");
            crawler_log.flush();
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch(Exception e) {
            }
        }

        return stored;
    }


    /**
     * Method to store data in the current bundle file. The bundle file used
     * will be set by getBundleStream. See getBundleStream for available criteria.
     * 
     * @param url_object java.net.URL object for URL being developed
     * @param instream InputStream containing the data to store
     * @param original_length integer indicating the original size reported by the HTTP header
     * @param header original HTTP headers of content
     * @param content_type extension used by generateBundleFiles tool that indicates extracted
     *                     content or indicates the document extension
     * @return number of bytes read
     */    
    public long storeData(URL url_object, InputStream instream, long original_length, String header, String content_type) {
        long bytes_read = -1;
        // The extractor is given 45000 ms, which is 45 seconds.
        long timeout = 45000;
        String content = "";
    
    
        // Only a positive declared length is checked against maxDataBytes. Unknown lengths such as
        // 0 or -1 pass.
        if (original_length > 0 && original_length > maxDataBytes) {
            crawler_log.println("BundleStore: Refusing to download. Content Length: " + original_length 
                                + " > max_download_size: " + maxDataBytes + " Address: " + url_object);
            crawler_log.flush();
    
            // do not attempt to store this document
            return -1;
        }
    
        // This extractor code is necessary in order to work around streams that do not properly timeout when
        // InputStream.read does not return
        // Code works by running in separate thread and returning extracted content to an ObjectStore object. 
        ObjectStore content_store = new ObjectStore();
        
        ExtractorThread extractor_thread = new ExtractorThread(url_object, instream, content_store, crawler_log, content_type);
    
        long start_time = System.currentTimeMillis();

        // Start up extractor thread and attempt to get content
        extractor_thread.start();
        // Blocks for at most the timeout. Null means the extractor timed out or failed, and the
        // elapsed time tells the two apart for the log.
        content = (String) content_store.get(timeout);
        if (content == null) {        
    
            // If we are here, the extractor timed out or had a null value
            long extraction_time = System.currentTimeMillis() - start_time;
            
            // Make sure thread is deactivated 
            // and their InputStream is set to null
            extractor_thread.deactivate();
    
            String stamp = tf.format(new Date());
            if (extraction_time >= timeout) {
                crawler_log.println("BundleStore: Extraction timed out: " + url_object + " [" + stamp + "]");
            } else {
                crawler_log.println("BundleStore: Error: Extracting text: " + url_object + " [" + stamp + "]");
            }
            crawler_log.flush();
            
            // Attempt to get rid of thread
            extractor_thread.interrupt();
        } else {
            // bytes_read has length of original uncompressed file (which may be different than the content stored),
            // or of the extracted content when the original length is unknown
            bytes_read = original_length >= 0 ? original_length : content.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    

            // Store the extracted content
            storeContent(url_object, content, header, content_type);
        }
        
        return bytes_read;
    }


    /**
     * Sets various attributes for this store.
     * The primary and secondary roots point to different locations, so that 
     * different filenames are generated but correct bundles and offsets are found.
     */
    public void setUp(String primary_root, String secondary_root, ObjectCache server_info_cache, ObjectCache current_store_cache, ObjectCache prev_store_cache, PrintWriter crawler_log, PrintWriter binary_log, PrintWriter storage_log, PrintWriter headers_log, PrintWriter manifest_file, int num_top_level_dirs, int verbose) { 
        super.setUp(primary_root, secondary_root, server_info_cache, current_store_cache, prev_store_cache, crawler_log, binary_log, storage_log, headers_log, manifest_file, num_top_level_dirs, verbose);
    }
}
