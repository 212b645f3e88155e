package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

/**
 * <b>Representation of a web archive (WARC) file index.</b>
 * <p>Provides the means by which a WARC file 
 * can locate the data associated with a particular
 * record identifier.  Each entry in the index 
 * will consist of a minimum of a record identifier
 * along with an absolute logical position within a WARC file
 * to enable the exact entry to be quickly found. 
 * </p>
 * Implementations are fully responsible for managing index 
 * and cache file access in association to warc file read and write 
 * methods within the index implementation code.
 *
 */
public interface WarcIndex extends Serializable {

   /**
    * Once open accessor methods may be used.  This method is mandatory
    * and must be invoked after class instantiation for all index classes.
    * @return the boolean indication of pass (true) or fail(false).
    * @throws FileNotFoundException should a file used by the index
    *                               not be found.
    * @throws IOException should data related to index processing not be
    *                     accessible.
    */
   public boolean openIndex() throws FileNotFoundException, IOException;

   /**
    * @param access A reference to the open WarcAccessor that will be used
    *               to access the content associated with an index entry.
    * @throws WarcException if the index entry limit has been reached.
    */
   public void addAccessor(WarcAccessor access) throws WarcException;

   /**
    * Access current accessors associated with the index.  It is possible
    * by using this method to access and closed or unused accessors which
    * could be misleading.  The boolean state of the Accessor may be inspected.
    * @return An array of generic WarcAccessors based on accessor classes
    * associated with this implementation of WarcIndex.
    */
   public WarcAccessor[] getWarcAccessors();

   /**
    * @return The filename associated with the index image on disk, 
    * if there is a file system in active use.
    * @throws IOException if the index is not accessible.
    */
   public String getIndexFileName() throws IOException;

   /**
    * Closes index resources.
    */
   public void closeIndex();

   /**
    * Starts up a cache manager for this instance of Warc index.
    */
   public void startCacheMan();

   /**
    * Stops a cache manager.
    */
   public void stopCacheMan();

   /**
    * Adds an entry to the index.
    * @param entry A reference to the new entry
    * @param recordPosition The logical starting position of the record in the file
    * @param contentPosition The logical starting position of the content
    */
   public void addEntry(WarcEntry entry, long recordPosition, long contentPosition);

   /**
    * Retrieve an entry from the index.
    * @param key A key to characterize the entry to be retrieved
    * @return A reference to the retrieved entry.
    */
   public WarcEntry getEntry(String key);

   /**
    * Retrieve an index entry from the index.
    * @param key A key to characterize the entry to be retrieved.
    * @return A reference to the retrieved entry.
    */
   public WarcIndexEntry getIndexEntry(String key);

   /**
    * Test the index to determine if it has entries.
    * @return 'true' if the index is empty, else 'false'.
    */
   public boolean isEmpty();

   /**
    * Query index entry count.
    * @return The number of entries in the index
    */
   public int size();

   /**
    * Describes if an entry is in the index.
    * @param key A key to characterize entry to be retrieved.
    * @return Indication of whether the entry can be retrieved using key.
    */
   public boolean contains(String key);

   /**
    * @return Return an array of the entry values.
    */
   public WarcIndexEntry[] entries();

   /**
    * @return Return the collection of values 
    */
   public Collection values();

   /**
    * Marks the index as complete.  All data has been archived.  Once completed and the
    * file checkpointed the index can be safely flushed to disk and the state
    * updated.
    * @param position The position in the index.
    * @throws IOException If a problem is discovered during read out of the cache
    *         to an external file.
    */
   public void complete(long position) throws IOException;

   /**
    * Checkpoints the current state of the index.
    * @param position The position in the index to checkpoint.
    * @throws IOException If a problem is discovered during read out of the cache
    *         to an external file.
    */
   public void checkpoint(long position) throws IOException;

   /**
    * Shutdown all cache resources.
    */
   public void close();

   /**
    * Flushes the cache of live record data handling.
    * @throws InterruptedException Upon cache manager thread interrupt
    */
   public void flush() throws InterruptedException;

   /**
    * Asks position of last checkpoint saved.
    * @return the position
    */
   public long getPosition();

   /**
    * Is the index completed.
    * @return the completed status
    */
   public boolean isComplete();
}
