package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcException;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WarcIndexBase implements the main functionality required for the
 * base requirements of supporting cached indexes based on Warc files.
 *
 */
public abstract class WarcIndexBase implements WarcIndex {

   static final long serialVersionUID = 7992783099266760044L;

   /**
    * The no-argument constructor leaves cache, accessors and compression unset.
    */
   protected ObjectCache cache;
   protected WarcIndexAccessors accessors;

   /**
    * This holds the index that the most recent successful addAccessor returned.
    */
   protected short currentAccessor = 0;

   protected File indexFile = null;
   private WarcConstants.CompressionType compression;

   private long position = 0;
   private boolean complete = false;

   public static final Logger log = Logger
      .getLogger("com.briretia.common.io.warc.index");

   public WarcIndexBase() { }

   public WarcIndexBase(final ObjectCache cache, final File indexFile,
                        final WarcConstants.CompressionType compression) {
      this.cache = cache;
      this.accessors = new WarcIndexAccessors();
      this.indexFile = indexFile;
      this.compression = compression;

      // A console handler is attached only when this logger has no parent logger to pass records
      // to.
      if (log.getParent() == null) {
         System.out.println("Setting logging defaults");
         log.addHandler(new ConsoleHandler());
      }
   }

   /**
    * @return the name of the cache used to represent the index.
    * @throws IOException Thrown to indicate that classes 
    * should handle IO level error processing depending on their 
    * implementation.
    */
   @Override
   public String getIndexFileName() throws IOException {
      // The name is taken from the cache's toString, not from indexFile.
      return this.cache.toString();
   }

   /* (non-Javadoc)
    * @see
    * com.briretia.common.io.warc.index.WarcIndex#addAccessor(com.briretia
    * .common
    * .io.warc.WarcAccessor)
    */
   @Override
   public void addAccessor(final WarcAccessor access) throws WarcException {
      // If add throws WarcException, currentAccessor keeps its previous value.
      this.currentAccessor = this.accessors.add(access);
   }

   /* (non-Javadoc)
    * @see
    * com.briretia.common.io.warc.index.WarcIndex#getWarcAccessors()
    */
   @Override
   public WarcAccessor[] getWarcAccessors() {
      return this.accessors.getWarcAccessors();
   }

   /**
    * Serializes the given object to the given file.  Calling classes should
    * note that any access to this method while the index is active may cause
    * problems.
    * 
    * @param object the object.
    * @param name the name.
    * @throws IOException signals that an I/O exception has occurred.
    */
   private static void saveIndexObject(final Serializable object,
                                       final File name) throws IOException {

      log.entering("WarcIndexBase", "saveIndexObject");

      // This writes the whole object graph reachable from object to the file, replacing any
      // earlier content.
      ObjectOutputStream objstream = new ObjectOutputStream(new FileOutputStream(
         name));
      objstream.writeObject(object);

      objstream.close();

      log.exiting("WarcIndexBase", "saveIndexObject");
   }

   /**
    * Reads back an object which has been stored by this class through use
    * of the Serializable calls.
    * @param indexFile the name of the warc index file
    * @return the restored object
    * @throws IOException Signals that an I/O exception has occurred.
    * @throws ClassNotFoundException the class not found exception
    */
   protected static Object loadIndexObject(final String indexFile)
           throws ClassNotFoundException, IOException {

      log.entering("WarcIndexBase", "loadIndexObject");

      ObjectInputStream objstream = new ObjectInputStream(new FileInputStream(
         indexFile));

      Object object = objstream.readObject();

      objstream.close();

      log.exiting("WarcIndexBase", "loadIndexObject");

      return object;
   }

   /**
    * This method is used to restore a WarcIndexTable or Map which has been
    * stored by this class through use of the Serializable calls.
    * <p>
    * <b>Restore and Relocate</b><br>
    * Appropriate for operations where WarcFiles have been relocated in the
    * filesystem in
    * order to access the Warc files.
    * </p>
    * @param indexFile the name of the warc index file
    * @param warcFileBase the warc file base name
    * @param cacheFileBase the cache base name
    * @return the restored object
    * @throws IOException Signals that an I/O exception has occurred.
    * @throws ClassNotFoundException the class not found exception
    */
   public static WarcIndex restoreRelocate(final String indexFile,
                                           final String warcFileBase,
                                           final String cacheFileBase)
           throws IOException, ClassNotFoundException {

      log.entering("WarcIndexBase", "restoreRelocate");

      WarcIndexBase index = null;

      log.logp(Level.FINER, "WarcIndexBase", "restoreRelocate",
         "unserializing index classes from file: " + indexFile);

      Object obj = loadIndexObject(indexFile);

      // Only these two index types are accepted. Any other object is reported as a
      // ClassNotFoundException that names its class.
      if (obj instanceof WarcIndexTable || obj instanceof WarcIndexLookup) {

         index = (WarcIndexBase) obj;
      } else {
         throw new ClassNotFoundException(
            "serialized class not implementation of WarcIndex, instead is " +
               obj.getClass().getCanonicalName());
      }

      log.logp(Level.FINER, "WarcIndexBase", "restoreRelocate",
         "unserializing cache classes");

      // The cache is restored from cacheFileBase before the accessors are pointed at warcFileBase.
      index.cache.restore(cacheFileBase);

      index.accessors.relocate(warcFileBase);

      log.exiting("WarcIndexBase", "restoreRelocate");

      return index;
   }

   /**
    * This method is used to restore a WarcIndexTable or Map which has been
    * stored by this class through use of the Serializable calls. Stored
    * objects are enclosed by an AtomicWarcIndex wrapper.
    * <p>
    * <b>Restore and Relocate</b><br>
    * Appropriate for operations where WarcFiles have been relocated in the
    * filesystem in
    * order to access the Warc files.
    * </p>
    * @param indexFile the name of the warc index file
    * @param warcFileBase the warc file base name
    * @param cacheFileBase the cache base name
    * @return the restored object
    * @throws IOException Signals that an I/O exception has occurred.
    * @throws ClassNotFoundException the class not found exception
    */
   public static AtomicWarcIndex restoreRelocateAtomicIndex(final String indexFile,
                                                            final String warcFileBase,
                                                            final String cacheFileBase)
           throws IOException, ClassNotFoundException {

      log.entering("WarcIndexBase", "restoreRelocateAtomicIndex");

      AtomicWarcIndex atomicIndex = null;

      WarcIndex index = restoreRelocate(indexFile, warcFileBase, cacheFileBase);

      if (index != null) {

         log.logp(Level.FINER, "WarcIndexBase", "restoreRelocateAtomicIndex",
            "successfully restored index, about enclose in atomic wrapper");

         atomicIndex = new AtomicWarcIndex(index);
      }

      log.exiting("WarcIndexBase", "restoreRelocateAtomicIndex");

      return atomicIndex;
   }

   /**
    * This method is used to restore a WarcIndexTable or Map which has been
    * stored by this class through use of the Serializable calls.
    * <p>
    * <b>Simple Restore</b><br>
    * Appropriate for operations where WarcFiles use normal paths or are
    * running under
    * relative paths.
    * </p>
    * @param indexFile the name of the warc index file
    * @return the restored object
    * @throws IOException Signals that an I/O exception has occurred.
    * @throws ClassNotFoundException the class not found exception
    */
   public static WarcIndex restore(final String indexFile)
           throws IOException, ClassNotFoundException {

      log.entering("WarcIndexBase", "restore");

      WarcIndexBase index = null;

      log.logp(Level.FINER, "WarcIndexBase", "restore",
         "unserializing index classes from file: " + indexFile);

      Object obj = loadIndexObject(indexFile);

      if (obj instanceof WarcIndexTable || obj instanceof WarcIndexLookup) {

         index = (WarcIndexBase) obj;
      } else {
         throw new ClassNotFoundException(
            "serialized class not implementation of WarcIndex, instead is " +
               obj.getClass().getCanonicalName());
      }

      log.logp(Level.FINER, "WarcIndexBase", "restore",
         "unserializing cache classes");

      index.cache.restore();

      log.exiting("WarcIndexBase", "restore");

      return index;
   }

   /**
    * This method is used to restore a WarcIndexTable or Map which has been
    * stored by this class through use of the Serializable calls. Stored
    * objects are enclosed by an AtomicWarcIndex wrapper.
    * <p>
    * <b>Simple Restore</b><br>
    * Appropriate for operations where WarcFiles use normal paths or are
    * running under
    * relative paths.
    * </p>
    * @param indexFile the name of the warc index file
    * @return the restored object
    * @throws IOException Signals that an I/O exception has occurred.
    * @throws ClassNotFoundException the class not found exception
    */
   public static AtomicWarcIndex restoreAtomicIndex(final String indexFile)
           throws IOException, ClassNotFoundException {

      log.entering("WarcIndexBase", "restoreAtomicIndex");

      AtomicWarcIndex atomicIndex = null;

      WarcIndex index = restore(indexFile);

      if (index != null) {

         log.logp(Level.FINER, "WarcIndexBase", "restoreAtomicIndex",
            "successfully restored index, about enclose min atomic wrapper");

         atomicIndex = new AtomicWarcIndex(index);
      }

      log.exiting("WarcIndexBase", "restoreAtomicIndex");

      return atomicIndex;
   }

   /**
    * Marks the index as complete and checkpoints it at the given position.
    * @param position the position
    * @throws IOException Signals that an I/O exception has occurred.
    */
   @Override
   public synchronized void complete(final long position) throws IOException {

      log.entering("WarcIndexbase", "complete");

      // complete is set before the checkpoint so that the saved image records completion.
      this.complete = true;

      // Both methods are synchronized on this index, so the nested checkpoint call re-enters the
      // monitor that complete already holds.
      checkpoint(position);

      log.exiting("WarcIndexbase", "complete");
   }

   /**
    * @param position The checkpoint position to write out to the index file.
    * @throws IOException If a problem is encountered writing out the index, adding
    * entries to the index or serializing the index.
    */
   @Override
   public synchronized void checkpoint(final long position) throws IOException {

      log.entering("WarcIndexbase", "checkpoint");

      // position is stored before saving so that the serialized image carries it and getPosition
      // returns it after a restore.
      this.position = position;

      // Run checkpoint cycle on the Cache

      this.cache.checkpoint();

      // Backing files are closed while the index is serialized

      this.cache.close();

      // Accessors are closed around the save only when all of them are open, and they are reopened
      // afterwards. If any accessor is not open, the index is saved as it is and nothing is
      // reopened.
      if (this.accessors.getOpenState()) {

         this.accessors.closeAll();

         saveIndexObject(this, this.indexFile);

         this.accessors.openAll();
      }

      else {
         saveIndexObject(this, this.indexFile);
      }

      // The cache is reopened only after the save. An IOException from the save skips this step
      // and leaves the cache closed.
      this.cache.restore();

      log.exiting("WarcIndexbase", "checkpoint");
   }

   @Override
   public boolean openIndex() throws FileNotFoundException, IOException {
      // Opening the index means opening every accessor. The result is false if any accessor fails
      // to open.
      return this.accessors.openAll();
   }

   @Override
   public void closeIndex() {
      // closeIndex closes both the accessors and the cache, whereas close only closes the cache.
      this.accessors.closeAll();
      this.cache.close();
   }

   @Override
   public void startCacheMan() {
      // The base class runs no cache manager, so starting, stopping and flushing are no-ops unless
      // a subclass overrides them.
      return;
   }

   @Override
   public void stopCacheMan() {
      return;
   }

   @Override
   public abstract void addEntry(final WarcEntry entry,
                                 final long recordPosition,
                                 final long contentPosition);

   public abstract void put(final WarcIndexEntry entry);

   @Override
   public abstract WarcEntry getEntry(final String key);

   @Override
   public abstract WarcIndexEntry getIndexEntry(final String key);

   @Override
   public void flush() throws InterruptedException {
      return;
   }

   @Override
   public boolean isEmpty() {
      // Emptiness and size count cache entries, not accessors.
      return (this.cache.size() == 0);
   }

   @Override
   public int size() {
      return this.cache.size();
   }

   @Override
   public abstract boolean contains(final String key);

   @Override
   public abstract WarcIndexEntry[] entries();

   @Override
   public abstract Collection values();

   @Override
   public void close() {
      this.cache.close();
   }

   @Override
   public long getPosition() {
      return this.position;
   }

   @Override
   public boolean isComplete() {
      return this.complete;
   }

   /**
    * @return the compression scheme used by warc file accessors.
    */
   public WarcConstants.CompressionType getCompression() {
      return this.compression;
   }

}
