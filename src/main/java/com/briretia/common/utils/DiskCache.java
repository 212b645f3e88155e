package com.briretia.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Set;

/**
 * A disk-backed implementation of ObjectCache.
 * <p>
 * Two files are used. The ".hash" file is a table of fixed-length slots, read
 * and written one block at a time; each slot holds a status byte, the MD5
 * checksum of the key and, when values are stored, the 8-byte offset and
 * 4-byte length of the serialised value. The ".data" file holds the serialised
 * values, appended one after another.
 * <p>
 * The number of entries is written after the last slot of the hash file so that
 * the cache can be restored from disk.
 */
public class DiskCache extends ObjectCache {
  private static final long serialVersionUID = -9182336925575175757L;

  // the slot table and the value storage, opened in setUp or restore
  RandomAccessFile hashFile = null;
  /**
   * Null when values are not stored.
   */
  RandomAccessFile dataFile = null;

  // size in bytes of the blocks in which the hash file is read and written
  int BLOCKSIZE = 4096;

  // the block of the hash file currently held in memory
  byte[] cachedBlock;

  // the number of the block currently cached, or -1 if none
  long cachedBlockNum;

  // end position of the data file, where the next value is written
  long endDataFile;

  // number of slots in the hash file
  long cacheSize;

  // only used as a display name.
  String cacheName;

  // MD5 generator
  MessageDigest mdg = null;

  // length of calculated MD5 checksum
  int md5Length;

  // byte length of each slot in the hash file
  int hashEntryLength;

  // number of entries in the cache
  int size;

  // status stored in the first byte of each slot
  byte FREE = 0, USED = 1, DEL = 2;

  // whether values are written to the data file
  boolean store_values;

  // enables debug output
  boolean DEBUG = false;

  public DiskCache() {
  }

  /**
   * Always starts an empty cache, because setUp truncates any existing .hash and .data files of
   * that name. The file name is also used as the display name.
   */
  public DiskCache(String disk_filename, int max_cache_size,
      boolean store_values) {
    setUp(disk_filename, -1, max_cache_size, disk_filename, store_values); //overwrite the file
  }

  @Override
  public synchronized void close() {
    if (DEBUG) {
      System.out.println("DBG: DiskCache: close");
    }
    if (hashFile != null) {
      try {

        // write back the cached block and the number of entries
        if (cachedBlockNum != -1) {
          // Slot changes live only in cachedBlock until they are written back here, at a
          // checkpoint, or when another block is loaded.
          long closeCachedBlockOff = cachedBlockNum * BLOCKSIZE;

          if (DEBUG) {
            System.out.println("DBG: DiskCache: writing cachedBlock, cachedBlockNum: " + cachedBlockNum + " BLOCKSIZE: " + BLOCKSIZE + " closeCachedBlockOff: " + closeCachedBlockOff);
          }
          hashFile.seek(closeCachedBlockOff);
          hashFile.write(cachedBlock);


          // The count sits in the extra slot after the table. With 1024 slots of 32 bytes, that is
          // byte 32768.
          long closeSizeOff = cacheSize * hashEntryLength;

          if (DEBUG) {
            System.out.println("DBG: DiskCache: writing size, cacheSize: " + cacheSize + " hashEntryLength: " + hashEntryLength + " closeSizeOff: " + closeSizeOff);
          }
          hashFile.seek(closeSizeOff);

          hashFile.writeInt(size);
        }

        hashFile.close();
        if (store_values) {
          dataFile.close();
        }

      } catch (IOException e) {
        System.out.println(e);
      } finally {
        // These fields are cleared even if writing failed. The cache must be set up or restored
        // again before it is used.
        hashFile = null;
        dataFile = null;
        mdg = null;
      }
    }
  }

  /**
   * Creates (or truncates) the fileName.hash file, sized for the slot table
   * plus the trailing entry count, and, if values are stored, the fileName.data
   * file. The number of slots is rounded up to a multiple of BLOCKSIZE /
   * md5Length.
   */
  @Override
  public void setUp(String cache_name, int initial_capacity,
      int max_cache_size, String disk_filename, boolean store_values) {
    if (mdg == null) { //keep reusing mdg if we can
      try {
        mdg = MessageDigest.getInstance("md5");
      } catch (Exception e) {
      }
    }
    // Only the digest length is used here. For MD5 it is 16, which gives 32-byte slots.
    md5Length = mdg.digest(disk_filename.getBytes()).length;
    hashEntryLength = md5Length + 8 + 8; //room for the status byte, the data offset and the data length
    // The slot count is rounded up to a multiple of div. With MD5, div is 4096 / 16 = 256, so 1000
    // becomes 1024. A block holds 4096 / 32 = 128 slots, so the table always fills whole blocks:
    // 1024 slots make 8 blocks.
    long div = BLOCKSIZE / md5Length;
    long new_size = max_cache_size;

    this.store_values = store_values;

    if ((new_size % div) != 0) {
      new_size -= (new_size % div);
      new_size += div;
    }

    //cast back to int (not a problem unless providing a huge max_cache_size)
    max_cache_size = (int) new_size;

    this.fileName = disk_filename;
    try {

      // all slots plus one more slot holding the entry count
      long fileOffset = hashEntryLength * (max_cache_size + 1L);

      hashFile = new RandomAccessFile(fileName + ".hash", "rw"); //read-write, overwrite any file
      hashFile.setLength(0);

      // extend the file to its full length
      hashFile.seek(fileOffset);
      // The trailing long makes the file 32 × 1025 + 8 bytes for 1024 slots.
      hashFile.writeLong(0L);

      if (store_values) {
        dataFile = new RandomAccessFile(fileName + ".data", "rw");
        dataFile.setLength(0);
      }
    } catch (Exception e) {
      System.err.println("Error creating file: " + fileName + ": " + e);
      System.err.println(hashEntryLength + " " + max_cache_size);
    }

    // Values written from here on start at the beginning of the truncated data file.
    endDataFile = 0;
    cachedBlock = new byte[BLOCKSIZE];
    // -1 means no block is loaded, so the first access reads a block instead of writing one back.
    cachedBlockNum = -1;

    if (DEBUG) {
      System.out.println("DBG: DiskCache: set up, setting cache size to: " + max_cache_size);
    }
    this.cacheSize = max_cache_size;
    this.cacheName = cache_name;
    this.size = 0;
  }

  // not supported
  @Override
  public Set<Object> entrySet() {
    return null;
  }

  // the file argument is ignored
  @Override
  public synchronized void checkpoint(File object_file) {
    checkpoint();
  }

  /**
   * Writes the block held in memory and the number of entries after the last slot of the hash file.
   */
  @Override
  public synchronized void checkpoint() {
    try {
      if (cachedBlockNum != -1) {
        writeCachedBlock();
      }
      hashFile.seek(cacheSize * hashEntryLength);
      hashFile.writeInt(size);
    } catch (IOException e) {
    }
  }

  /**
   * Generates an MD5 key from the given key and returns the stored value, or null.
   */
  @Override
  public synchronized Object get(Object key) {
    byte[] k = genKey(key);
    return getV(k);
  }

  /**
   *
   * Checks that the state of this object contains no entries.
   *
   */
  @Override
  public boolean isEmpty() {
    return (size == 0);
  }


  /**
   * Stores the value under the MD5 key generated from the given key.
   */
  @Override
  public synchronized void put(Object key, Object value) {
    putV(genKey(key), value);
  }


  /**
   * Creates an MD5 key from the byte hash of a supplied object, returning true if it is contained within the disk cache.
   *
   */
  @Override
  public synchronized boolean contains(Object key) {
    return containsV(genKey(key));
  }


  /**
   * Creates an MD5 key from the byte hash of a supplied object and removes the entry with this key from the disk cache,
   * returning the value similarly to get.
   */
  @Override
  public synchronized Object remove(Object k) {
    return removeV(genKey(k));
  }



  /**
   * Restores the cache from the files named by the fileName attribute.
   */
  @Override
  public boolean restore() {
    return restore(fileName);
  }


  /**
   *
   * Restores the cache state based upon the provided filename
   *
   */
  @Override
  public boolean restore(String filename) {
    boolean restored = false; //did we succeed in restoring?
    // Closing first writes back the block and count of a cache that is still open, so the files
    // read below are current.
    close(); //just in case the cache is currently open we need to empty the buffers
    try {

      File hashFD = new File(filename + ".hash");
      File dataFD = new File(filename + ".data");

      if (!hashFD.exists()) {
        System.out.println("DiskCache: hash_file does not exist: " + hashFD);

        return false;
      }

      // Whether values are stored is taken from the presence of the .data file. The hash file does
      // not record it.
      if (!dataFD.exists()) {
        System.out.println("DiskCache: data_file does not exist: " + dataFD);
        store_values = false;
      } else {
        store_values = true;
      }

      this.hashFile = new RandomAccessFile(hashFD, "rw");


      if (store_values) {
        this.dataFile = new RandomAccessFile(dataFD, "rw");
        // New values are appended after the existing data.
        this.endDataFile = this.dataFile.length();
      }

      if (mdg == null) { //keep reusing mdg if we can (otherwise create a new one)
        try {
          mdg = MessageDigest.getInstance("md5");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      this.md5Length = this.mdg.digest(filename.getBytes()).length;
      this.hashEntryLength = md5Length + 8 + 8;
      this.fileName = filename;
      // Integer division drops the trailing 8 bytes, so (32 × 1025 + 8) / 32 - 1 gives back 1024
      // slots.
      this.cacheSize = (hashFile.length() / hashEntryLength) - 1; //this determines the size of the cache based on the size of the file

      this.cachedBlock = new byte[BLOCKSIZE]; //set aside an array of blocksize for read and write
      this.cachedBlockNum = -1;

      //read the entry count after the last slot
      long seekOff = hashEntryLength * this.cacheSize;
      // A hash file shorter than one slot gives a cacheSize of -1 and a negative offset, and
      // restore then reports failure.
      if (seekOff >= 0) {
        hashFile.seek(seekOff);
      } else {
        return restored;
      }

      size = hashFile.readInt();
      restored = true;


      if (DEBUG) {
        System.out.println("DBG: DiskCache restored with hash entry length: " + hashEntryLength + " cache size: " + cacheSize + " seek offset:" + seekOff);
        if (isEmpty()) {
          System.out.println("DBG: Cache is empty, size: " + size);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return restored;

  }


  /**
   *
   * Returns the size of the cache
   *
   */
  @Override
  public int size() {
    return size;
  }


  /**
   *
   * Returns cacheName member, which is used as a display name
   *
   */

  @Override
  public String toString() {
    return cacheName;
  }

  // not supported
  @Override
  public Collection<Object> values() {
    return null;
  }

  // maps MD5 bytes to the byte offset of a slot in the hash file
  private long hashMD5(byte[] md5Bytes) {
    // The result must depend only on the key bytes, because put and lookup both start probing from
    // it. Overflow simply wraps.
    long n = 0;
    int len = md5Bytes.length;

    for (int i = 0; i < len; i++) {
      long t = ((long) md5Bytes[i]);
      n = n * 16 + t;
    }

    if (n < 0) {
      n *= -1;
    }

    // This is always the byte offset of a whole slot. Slot 300 gives 300 × 32 = 9600, which
    // callers split into block 2, offset 1408.
    return (n % cacheSize) * hashEntryLength;
  }

  private byte[] genKey(Object o) {
    // CompactString keys hash their own bytes. Other keys are hashed through Java serialisation,
    // so they must be Serializable, and equal keys must serialise to the same bytes to be found
    // again. Only the checksum is kept, so keys with equal digests count as the same key.
    if (o instanceof CompactString) {
      CompactString cs = (CompactString) o;
      return mdg.digest(cs.getBytes());
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(o);
      oos.flush();
      oos.close();
      byte[] data = baos.toByteArray();

      return mdg.digest(data); //compute the hash and return
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * The caller passes the slot start plus one, so the comparison skips the status byte.
   */
  private boolean matches(byte[] file, byte[] haystack, int offset) {
    for (int i = offset; i < offset + haystack.length; i++) {
      if (file[i] != haystack[i - offset]) {
        return false;
      }
    }
    return true;
  }

  private void putV(byte[] md5Bytes, Object o) { //put value, byte to object
    long hashValue = hashMD5(md5Bytes);

    // a key already stored keeps its slot, wherever it lies along the probe chain
    int storedOff = getCachedBlockOffset(hashValue, md5Bytes);
    if (storedOff != -1) {
      // The slot gets a new data offset. The earlier value's bytes remain in the data file, which
      // is only ever appended to.
      if (store_values) {
        writeOutObject(o, storedOff + 1 + md5Length, cachedBlock);
      }
      return;
    }

    long blockNum = hashValue / BLOCKSIZE;
    int blockOff = (int) ((hashValue % BLOCKSIZE) / hashEntryLength) *
        hashEntryLength; //start of the slot within the block

    //a slot that would run past the end of the block moves to the start of the next block
    if (blockOff > BLOCKSIZE - hashEntryLength) {
      // With 32-byte slots 4096 is an exact multiple, so this branch is not reached.
      blockOff = 0;
      blockNum++;

      long blocksRead = cacheSize / (BLOCKSIZE / hashEntryLength); //number of blocks in the table

      if (blockNum >= blocksRead) {
        blockNum -= blocksRead; //wrap around to the first block
      }
    }


    // Only one block is held in memory, so its changes must be written back before another block
    // is read over it.
    if (blockNum != cachedBlockNum) {
      if (cachedBlockNum != -1)//there is a block to write back
      {
        writeCachedBlock();
      }
      readCachedBlock(blockNum); //read the block
    }

    byte[] currentBlock = cachedBlock;


    // Linear probing for a new key: the first FREE or DEL slot is taken. A table with every slot
    // used can take no new key.
    long probes = 0;
    while (currentBlock[blockOff] == USED &&
        !(matches(currentBlock, md5Bytes, blockOff + 1))) {
      if (++probes >= cacheSize) {
        throw new IllegalStateException("DiskCache " + cacheName + " is full: " + cacheSize + " entries");
      }
      //if there's a collision - seek to the next item
      blockOff += hashEntryLength;

      if (blockOff > BLOCKSIZE - hashEntryLength) { //off the end of the block?
        long blocksRead = cacheSize / (BLOCKSIZE / hashEntryLength);
        writeCachedBlock(); //write out

        if (DEBUG) {
          System.out.print("Collision: " + blockNum + "->");
        }
        //read the next block
        blockNum++;

        if (blockNum >= blocksRead) {
          blockNum -= blocksRead;
        }

        currentBlock = readCachedBlock(blockNum);

        blockOff = 0;
      }
    }//while collision

    currentBlock[blockOff] = USED;
    blockOff++;


    for (int i = 0; i < md5Length; i++) {
      currentBlock[blockOff + i] = md5Bytes[i];
    }

    // the value goes to the data file; the slot records where
    if (store_values) {
      writeOutObject(o, blockOff + md5Length, currentBlock);
    }

    size++;

    if (DEBUG) {
      System.out.println("DBG: DiskCache incrementing size, now: " + size);
    }
  }//put

  /**
   * Writes the current end of the data file as 8 bytes at the offset in the block, followed by the
   * 4-byte length of the serialised object, then appends the serialised object to the data file.
   */
  private void writeOutObject(Object o, int offset, byte[] currentBlock) {
    long dataOffset = endDataFile;

    // The offset is stored little-endian, so 300 becomes the bytes 44, 1, 0, 0, 0, 0, 0, 0.
    for (int i = 0; i < 8; i++) {
      currentBlock[offset + i] = (byte) (dataOffset % 256);
      dataOffset /= 256;
    }

    offset += 8; //move past the 8 offset bytes to the length field

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(o);
      oos.flush();
      oos.close();
      byte[] data = baos.toByteArray();
      int bLen = data.length;


      // The length uses the same little-endian layout in 4 bytes. It fills slot bytes 25 to 28 of
      // 32: status 0, checksum 1-16, offset 17-24.
      for (int i = 0; i < 4; i++) {
        currentBlock[offset + i] = (byte) (bLen % 256);
        bLen /= 256;
      }
      // The slot bytes were updated in memory only. They reach disk later, with their block.
      dataFile.seek(endDataFile);
      dataFile.write(data);
      endDataFile += data.length;

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private Object readObject(long offset, int length) {
    try {
      byte[] b = new byte[length];
      ByteArrayInputStream bais = null;
      ObjectInputStream ois = null;
      Object o = null;
      dataFile.seek(offset);
      dataFile.read(b);
      bais = new ByteArrayInputStream(b);
      ois = new ObjectInputStream(bais);
      ois.close();
      try {
        o = ois.readObject();
      } catch (ClassNotFoundException e) {
        ois.close();
        e.printStackTrace();
      }
      ois.close();
      return o;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   *
   * If the cache stores values, finds the slot of the key in the cached block.
   *
   * If there is no such entry, returns null.
   *
   * Otherwise, reads the data file offset and the value length from the slot and returns the
   * value read from the data file.
   *
   */

  private Object getV(byte[] md5Bytes) {

    // Without a data file there is nothing to return, so get yields null even for present keys.
    // contains still reports them.
    if (!store_values) {
      return null;
    }


    long hashValue = hashMD5(md5Bytes);
    int blockOff = getCachedBlockOffset(hashValue, md5Bytes); //locate the slot containing the key

    if (blockOff == -1) {
      return null;
    }

    long offset = 0;
    int len = 0;

    blockOff++; //skip the status byte

    blockOff += md5Length; //skip the key

    //read the 8-byte data offset
    for (int i = 7; i >= 0; i--) {
      // Bytes are read from the highest one down, and v += 256 undoes Java's signed bytes. The
      // bytes 44, 1 give 1 × 256 + 44 = 300.
      int v = (int) cachedBlock[blockOff + i];

      if (v < 0)
        v += 256;

      offset *= 256;
      offset += v;
    }

    blockOff += 8;

    //read the 4-byte value length
    for (int i = 3; i >= 0; i--) {
      int v = (int) cachedBlock[blockOff + i];
      if (v < 0) {
        v += 256;
      }
      len *= 256;
      len += v;
    }

    return readObject(offset, len);
  }


  private boolean containsV(byte[] md5Bytes) {
    long hashValue = hashMD5(md5Bytes);
    int blockOff = this.getCachedBlockOffset(hashValue, md5Bytes);

    return (blockOff != -1);
  }


  private Object removeV(byte[] md5Bytes) {
    long hashValue = hashMD5(md5Bytes);
    int blockOff = getCachedBlockOffset(hashValue, md5Bytes);

    if (blockOff == -1) {
      return null;
    }

    long offset = 0;
    int len = 0;

    // mark the slot as deleted so later lookups skip it
    cachedBlock[blockOff] = DEL;

    blockOff++; //skip the status byte

    blockOff += md5Length; //skip the key

    //read the 8-byte data offset
    for (int i = 7; i >= 0; i--) {
      int v = (int) cachedBlock[blockOff + i];

      if (v < 0) { // java bytes are signed, so unsign them before using them
        v += 256;
      }
      offset *= 256;
      offset += v;
    }

    blockOff += 8;

    //read the 4-byte value length
    for (int i = 3; i >= 0; i--) {
      int v = (int) cachedBlock[blockOff + i];
      if (v < 0) {
        v += 256;
      }
      len *= 256;
      len += v;
    }

    // The DEL marker is set in cachedBlock and reaches disk with that block. The value's bytes
    // stay in the data file, if values are stored.
    size--;

    return store_values ? readObject(offset, len) : null;
  }

  // returns the offset into the cached block of the slot holding the given key, or -1 if a FREE slot is reached first.
  public int getCachedBlockOffset(long hashValue, byte[] md5Bytes) {

    // This may write back and replace cachedBlock, so the returned offset is valid only against
    // cachedBlock as it stands after this call.
    long blockNum = hashValue / BLOCKSIZE;
    int blockOff = (int) ((hashValue % BLOCKSIZE) / hashEntryLength) *
        hashEntryLength;

    // a slot that would run past the end of the block moves to the start of the next block
    if (blockOff > BLOCKSIZE - hashEntryLength) {
      blockOff = 0;
      blockNum++;

      long blocksRead = cacheSize / (BLOCKSIZE / hashEntryLength);

      if (blockNum >= blocksRead) {
        blockNum -= blocksRead;
      }
    }

    if (blockNum != cachedBlockNum)//if the current block does not have the offset
    {

      // write back the cached block before reading the wanted one
      if (cachedBlockNum != -1) {
        writeCachedBlock();
      }
      readCachedBlock(blockNum); //read the block into the cache
    }

    // scan slots until a FREE one is encountered, or every slot has been seen once
    for (long probes = 0; cachedBlock[blockOff] != FREE && probes < cacheSize; probes++) {
      // DEL slots are passed over rather than ending the search, so entries placed beyond a
      // removed one stay reachable.
      if (cachedBlock[blockOff] == USED && matches(cachedBlock, md5Bytes, blockOff + 1)) {
        return blockOff;
      }

      // move to the next slot, continuing in the next block when the end of this one is reached
      blockOff += hashEntryLength;

      if (blockOff > BLOCKSIZE - hashEntryLength) { //off the end of the block?
        // The block is written back before the next one replaces it in memory.
        writeCachedBlock();


        blockNum++; //increment block number

        long blocksRead = cacheSize / (BLOCKSIZE / hashEntryLength);

        if (blockNum >= blocksRead) {
          blockNum -= blocksRead; //wrap around so blockNum never goes past the end
        }

        cachedBlock = readCachedBlock(blockNum);

        blockOff = 0; //reset the block offset to base
      }

    }

    return -1;
  }//get CachedBlockOffset

  private void writeCachedBlock() {
    try {
      // Blocks are addressed as blockNum × BLOCKSIZE, the same layout readCachedBlock uses.
      hashFile.seek(cachedBlockNum * BLOCKSIZE);
      hashFile.write(cachedBlock);
    } catch (IOException e) {
    }
  }

  private byte[] readCachedBlock(long blockNum) {
    try {
      // Any seek or read failure ends the process with status 0 instead of returning.
      hashFile.seek(blockNum * BLOCKSIZE);
    } catch (IOException e) {
      System.out.println("Seek(" + blockNum + "): " + e);
      System.exit(0);
    }

    try {
      // This overwrites cachedBlock, so callers write back any changed block first.
      hashFile.read(cachedBlock);
      cachedBlockNum = blockNum;
      return cachedBlock;
    } catch (IOException e) {
      System.out.println("Read: " + e);
      System.exit(0);
    }
    return null;
  }


}
