package com.briretia.common.io.warc.index;

import java.io.Serializable;

/**
 * <b>A Warc data association representing simple cache values of content length, and data metadata digest.</b>
 * <p>
 *   This interface is used as a template for implementations on generic WarcEntry data that can be used in the creation of indexes by classes implementing Cache interfaces.  The design goal is to provide a minimum index cache entry that will serve
 *   as a memento cache structure for representing significant computed WarcEntry data.
 * </p>
 * <p>
 *    The two principle values represented by this interface are the length of the content and the digest computed for the
 *    content.  
 *    <b>In the case of cache entries with data that does not represent or cannot be computed when reading and adding while
 *    reading WARC file content the length parameter shall be set to zero.</b>
 * </p>
 */
public interface WarcIndexCacheEntry extends Serializable {

   /**
    * @return The length of the data in bytes.  A zero value should be used to indicate that significant digest data is not represented by the entry.  An exception in the use of this is when the value represents time
    *         related data, in the form of time in milliseconds rather than length in bytes.
    */
   public long getLength();

   /**
    * @return The digest data associated with the represented data, null if digest value is unknown.
    */
   public byte[] getDigest();
}
