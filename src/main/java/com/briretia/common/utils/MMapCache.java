package com.briretia.common.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Set;

public class MMapCache extends ObjectCache {

	private static final String DIGEST_NAME = "md5";
	private static final int DATA_BUF_SIZE = 32*1024;
	/**
	 * Each slot is two longs, 16 bytes: the data offset first, then the key hash.
	 */
	private static final int CACHE_ENTRY_SIZE = 2 * Long.SIZE/8;  
	/**
	 * Only the first 8 digest bytes form the stored key.
	 */
	private static final int DIGEST_BYTES_USED = (Long.SIZE / 8);
	
	private RandomAccessFile hashFile = null;
	private OutputStream outStrm = null;
	private FileChannel fc = null;
	private MappedByteBuffer hashBuf = null;
	private LongBuffer cacheBuf = null;
	private MMapCacheConstants.OperationType mode = MMapCacheConstants.OperationType.readWrite;
	private MessageDigest md = null;
	private int cacheLength = 0;
	private long dataOffset = 0;
	
	public MMapCache(String disk_filename, int max_cache_size, boolean store_values) {
	  // The mode must be set before setUp, because setUp reads it to decide whether to open the
	  // .data stream.
	  setOperationMode(MMapCacheConstants.OperationType.readWrite);
	  setUp(disk_filename, -1, max_cache_size, disk_filename, store_values);
	}

	public MMapCache(String disk_filename, int max_cache_size, boolean store_values, MMapCacheConstants.OperationType mode) {
	  setOperationMode(mode);
	  setUp(disk_filename, -1, max_cache_size, disk_filename, store_values);
	}
	
	public final void setOperationMode(MMapCacheConstants.OperationType mode) {
	  this.mode = mode;
	}
	
	public final void setUp(String cache_name, int initial_capacity, int max_cache_size, String disk_filename, boolean store_values) {
    // Create the hash
    if (md == null) {
      try {
        md = MessageDigest.getInstance(DIGEST_NAME);
      } catch (NoSuchAlgorithmException  nsa) {
        System.err.println("Cannot instanicate digest algorithm " + DIGEST_NAME);
      }  
      
    }

    // Determine a cache buffer length of 2^n - 1 entries that
    // is larger than the max holding capacity size	  
    cacheLength = max_cache_size;
    // Example: max_cache_size 1000 (10 bits) gives count 10, then 1023 after the shifts, then 1024
    // slots.
    int count = 1;	  
    for (cacheLength >>>= 1; cacheLength != 0; cacheLength >>>= 1) {
	  count++;
    }  
    for (int i = 0; i < count; i++) {
	  cacheLength <<= 1;
	  cacheLength |= 1;
    }
    cacheLength += 1;
    
    try {
      // Project the file into memory
      if (mode != MMapCacheConstants.OperationType.readOnly) {
        // If loading use a buffered output stream for the filed being loaded; in read-write mode
        // values are appended to the data already there
        FileOutputStream fos = new FileOutputStream(disk_filename + ".data", mode == MMapCacheConstants.OperationType.readWrite);
        dataOffset = fos.getChannel().size();
        outStrm = new BufferedOutputStream(fos, DATA_BUF_SIZE);
      }
      hashFile = new RandomAccessFile(disk_filename + ".hash", "rw");
      fc = hashFile.getChannel();   
      // 1024 slots map 16384 bytes. A shorter .hash file is extended to that size.
      hashBuf = fc.map(FileChannel.MapMode.READ_WRITE, 0L, cacheLength * CACHE_ENTRY_SIZE);
      hashBuf.position(0);
      cacheBuf = hashBuf.asLongBuffer();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }  
	
	public synchronized void checkpoint() {
	  // Use default ObjectCache file	
	  checkpoint(new File(fileName));
	}
	
	public synchronized void checkpoint(File object_file) {
    
    FileOutputStream out_file = null;
    ObjectOutputStream object_out = null;
    File tmp_file = null;
    boolean written = false;

    try
    {
      String path = object_file.getCanonicalPath();
      // The object is written to a .tmp file and then renamed, so the target never holds a partial
      // write.
      tmp_file = new File(path + ".tmp");
      out_file = new FileOutputStream(tmp_file);
      object_out = new ObjectOutputStream(out_file);
      object_out.writeObject(this);
      object_out.flush();
      written = true;
    }
    catch(IOException ioe)
    {
      System.out.println("Cache: " + ioe);
    }
    finally
    {
      try 
      {
	if (object_out != null) {
	  object_out.close();
	  object_out = null;
	}
      
        if (out_file != null) {
          out_file.close();
          out_file = null;
        }
        // A failed write leaves the last good checkpoint in place.
        if (!written) {
          return;
        }
        
        // This implementation only gaurantees atomicity on Unix file systems
        // Windows will have to wait until the files are no longer open before 
        // renamed
        String os_name = System.getProperty("os.name");
        // On Windows renameTo fails if the target exists, so the target is deleted first. That
        // leaves a window with no file.
        if (os_name.startsWith("Windows")) {
	      if (object_file.exists() && !object_file.delete()) {
		    System.out.println("Checkpoint: Can't remove target: " + object_file);
		  }
        }
           
        if (!tmp_file.renameTo(object_file)) {
          System.out.println("ObjectCache: Unable to rename: " + tmp_file +
                             " to " + object_file);
        }
      } catch (Exception e) { }
    }
	}
	
	public void close() {
	  try {
	    // The data stream only exists in bulk load and read-write mode
	    if (outStrm != null) {
	      outStrm.close();
	    }
	    // Flushes the mapped pages to disk before the file is closed.
	    hashBuf.force();
	    hashFile.close();
	  } catch (Exception ex) {
	    ex.printStackTrace();
	  }
	}

	public boolean contains(Object object) {
		return false;
	}

	public Set<Object> entrySet() {
		return null;
	}

	public Object get(Object key) {
		return null;
	}

	public boolean isEmpty() {
		return true;
	}

	public void put(Object key, Object value) {

	}

	private boolean insertEntry(int offset, long keyValue, byte[] value) throws IOException {
		  boolean inserted = false;
		  cacheBuf.position(offset);
		  cacheBuf.mark();		  
          // A slot counts as free when both its longs are zero; the first value stored has data
          // offset zero, but its key is set.
          if (cacheBuf.get() == 0 && cacheBuf.get() == 0) {
        	// Slot available, store hash
        	cacheBuf.reset();
        	cacheBuf.put(dataOffset);
        	cacheBuf.put(keyValue);
        	// Store data
        	outStrm.write(value);
        	// The next value's offset follows this one. For example, a 100-byte value stored at 0
        	// moves the next offset to 100.
        	dataOffset += value.length;
        	inserted = true;
          }
          return inserted;
    }
	
	/** 
	 * Loads with fixed offsets, probing on collisions
	 * @param key
	 * @param value
	 * @throws IOException 
	 */
	public void putFP(byte[] key, byte[] value) throws IOException {
	  md.reset();
	  md.update(key);
	  byte[] digest = md.digest();
	  
	  long keyValue = 0;
	  for (int i = 0; i < DIGEST_BYTES_USED; i++) {
		keyValue <<= Byte.SIZE;
		keyValue |= digest[i] & 0xFF;
	  }

	  // Buffer positions are counted in longs, two per slot, so the slot index is doubled. The key
	  // may be negative, so the floor modulus keeps the slot in the table.
	  int offset = (int) (2 * Math.floorMod(keyValue, (long) cacheLength));
	  if (!insertEntry(offset, keyValue, value)) {
        // On a collision, a second key-derived step is used for repeated probing until a free slot
        // is found.
        int cacheOffset = (int) (2 * Math.floorMod(keyValue | 1, (long) cacheLength));   
	    offset = (offset + cacheOffset) % (2 * cacheLength);
	    while (!insertEntry(offset, keyValue, value)) {
	      offset = (offset + cacheOffset) % (2 * cacheLength); 
	    }
	  }
	  
	}
	
	public Object remove(Object key) {
		return null;
	}

	public boolean restore(String filename) {
		return false;
	}

	public boolean restore() {
		return false;
	}

	public int size() {
		return 0;
	}

	public String toString() {
		return "MMapCache";
	}

	public Collection<Object> values() {
		return null;
	}
	
}
