package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

/**
 * Ordered collection of the warc file accessors used by an index.
 */
public class WarcIndexAccessors implements Serializable {

   /**
    * A fixed long of the same kind as serialVersionUID in WarcIndexBase.
    */
   static final long serialVers = -2667489598691877680L;

   private Vector<WarcAccessor> warcFileList = new Vector<WarcAccessor>();

   /**
    * Clear out accessors.
    */
   public void clear() {
      this.warcFileList.clear();
   }

   /**
    * @return The state of the collection, boolean indication of whether there are any entries.
    */
   public boolean isEmpty() {
      return this.warcFileList.isEmpty();
   }

   /**
    * @return size of the collection.
    */
   public int size() {
      return this.warcFileList.size();
   }

   /**
    * @return the array of accessors.
    */
   public WarcAccessor[] getWarcAccessors() {
      // A zero-length array argument makes toArray return a new array sized to the list. The
      // caller gets a snapshot.
      return this.warcFileList.toArray(new WarcAccessor[0]);
   }

   /**
    * @param accessor add an accessor.  Expected that the index will be 
    * zero based and successive adds shall increment to a 
    * maximum index value of Short.MAX_VALUE.
    * @return The index of the added accessor.
    * @throws WarcException thrown when the function is caused to be used after
    * the maximum number of allowed accessors index values has been conducted.
    */
   public short add(WarcAccessor accessor) throws WarcException {

      this.warcFileList.add(accessor);

      int count = this.warcFileList.size();

      // The list may hold at most Short.MAX_VALUE accessors, so every returned index fits in a
      // short. For example, the add that brings the size to 32767 returns 32766; the next add
      // brings it to 32768 and throws.
      if (count > Short.MAX_VALUE) {

         throw new WarcException("WarcFile accessor limit exceeded");
      }

      // The cast cannot overflow, because the size is at most Short.MAX_VALUE here.
      return (short) (this.warcFileList.size() - 1);
   }

   /**
    * @param index The index offset of the accessor.
    * @return the warcfile accessor.
    * @throws ArrayIndexOutOfBoundsException thrown should there be no entry corresponding to the index.
    */
   public WarcAccessor get(int index) throws ArrayIndexOutOfBoundsException {
      return this.warcFileList.get(index);
   }

   /**
    * @param path base name of the warc file.
    */
   public void relocate(String path) {

      // The loop runs over a snapshot of the list rather than over the Vector itself.
      WarcAccessor[] accessors = this.warcFileList.toArray(new WarcAccessor[0]);

      for (WarcAccessor access: accessors) {
         access.relocate(path);
      }
   }

   /**
    * @return The open status of the accessors.  If all accessors are open the result will be true.
    */
   public boolean getOpenState() {

      // The state starts true, so an empty collection reports all accessors as open.
      boolean state = true;

      WarcAccessor[] accessors = this.warcFileList.toArray(new WarcAccessor[0]);

      for (WarcAccessor access: accessors) {
         state &= access.getOpenState();
      }

      return state;
   }

   /**
    * Opens up the accessor files.
    * @return A boolean indication of the accessor open was successful for all accessors in the index.
    * @throws FileNotFoundException Indicates a problem resolving a file associated with a specific accessor.
    * @throws IOException Indicates an operational failure communicating with the underlying file.
    */
   public boolean openAll() throws FileNotFoundException, IOException {
      // The result starts true and &= does not short-circuit. Every accessor is opened even after
      // one reports failure, and an empty list yields true.
      boolean ok = true;

      WarcAccessor[] accessors = this.warcFileList.toArray(new WarcAccessor[0]);

      for (WarcAccessor access: accessors) {
         ok &= access.openDirect();
      }

      return ok;
   }

   /**
    * Closes all open files associates with accessors of this index
    */
   public void closeAll() {

      WarcAccessor[] accessors = this.warcFileList.toArray(new WarcAccessor[0]);

      for (WarcAccessor access: accessors) {
         access.closeDirect();
      }
   }
}
