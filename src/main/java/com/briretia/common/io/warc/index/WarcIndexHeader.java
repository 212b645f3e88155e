package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcEntry;

/**
 * Utility object used within the warc table implementation of the warc index to hold values
 * associated with warc headers and offset location.
 */
public class WarcIndexHeader {

   /**
    * This pairs an entry with its content offset. Both are set only by the constructor.
    */
   private WarcEntry entry;
   private long contentPosition;

   public WarcIndexHeader(final WarcEntry entry, final long contentPosition) {
      this.entry = entry;
      this.contentPosition = contentPosition;
   }

   public WarcEntry getEntry() {
      return this.entry;
   }

   public long getContentPosition() {
      return this.contentPosition;
   }
}
