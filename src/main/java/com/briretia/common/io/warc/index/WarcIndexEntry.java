package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcEntry;

/**
 * <b>A WarcEntry that has been augmented to return warc Index entry specific data.</b>
 * <p>
 * A WarcEntry that has been augmented via wrapping within a WarcIndex entry to supply data related to a 
 * WarcEntry within a warc file or cached file as part of a warc index structure.
 * </p>
 */

public interface WarcIndexEntry extends WarcEntry {

   /**
    * @return The offset to the record data within the WarcFile.
    */
   public abstract long getPosition();

   /**
    * @return The offset to the content within the WarcFile.
    */
   public abstract long getContentPosition();

   /**
    * @return The header entry of the record.
    * <p> 
    * See also getEntry()
    * </p>
    */
   public abstract WarcEntry getEntryHeader();
   
   /**
    * @return The entry of the record.
    * <p> 
    * See also getEntryHeader()
    * </p>
    */
   public abstract WarcEntry getEntry();
}
