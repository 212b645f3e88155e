package com.briretia.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract object cache.
 *     setUp(String id, int startSize, int maxCapacity, String logFile, boolean clear)
 *         Initialize the object with identifier, log file and capacities.
 *
 *     checkpoint(File object_file)
 *         Serialise the current state of this object to the given file,
 *         writing to a temporary file first and renaming it into place.
 *
 *     restore
 *         Recover the cache from a checkpoint.
 */

public abstract class ObjectCache implements Serializable
{
	/**
	 * Checkpoints are Java-serialised. Changing this value makes existing checkpoint files
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	protected String fileName = null;
	
	public abstract void setUp(String cacheName, int initialCapacity, int maxCacheSize, String diskFilename, boolean storeValues);
	
	public synchronized void checkpoint()
	{
		// fileName must be set before this call. A null name makes the File constructor throw
		// NullPointerException.
		checkpoint(new File(fileName));
	}
	
	public synchronized void checkpoint(File object_file)
	{
		FileOutputStream out_file = null;
		ObjectOutputStream object_out = null;
		File tmp_file = null;
		boolean written = false;
		
		try 
		{			
			String path = object_file.getCanonicalPath();
			// The temporary file sits beside the target, so the rename stays within one file
			// system and the target is replaced only after the write completes.
			tmp_file = new File(path+".tmp");
			out_file = new FileOutputStream(tmp_file);
			object_out = new ObjectOutputStream(out_file);
			// Serialises the whole object, including every serialisable field of the subclass.
			object_out.writeObject(this);
			object_out.flush();
			written = true;
		} 
		catch(IOException ioe) 
		{
			System.out.println("Cache: "+ioe);
		} 
		finally 
		{
			try 
			{
				if(object_out != null) 
				{
					object_out.close();
					object_out = null;
				}
				if(out_file != null) 
				{
					out_file.close();
					out_file = null;
				}
				// A failed write leaves the last good checkpoint in place.
				if (!written) {
					return;
				}
				String os_name = System.getProperty("os.name");
				// On Windows renameTo fails when the destination exists, so the old checkpoint is
				// deleted first.
				if(os_name.startsWith("Windows")) 
				{
					if(object_file.exists()) {
						if(!object_file.delete()) 
						{
							System.out.println("Checkpoint: Can't remove target: "+object_file);
						}
					}
				}
				if (!tmp_file.renameTo(object_file)) {
					System.out.println("ObjectCache: Unable to rename: "+tmp_file+" to "+object_file);
				}
			} 
			catch (Exception e) {}			
		}
	}
	
	public abstract void close();
	public abstract boolean contains(Object key);
	/** Return a set of the key/value pair objects in this collection */
	public abstract Set<Object> entrySet();
	public abstract Object get(Object key);
	public abstract boolean isEmpty();
	public abstract void put(Object key, Object value);
	public abstract Object remove(Object key);
	public abstract int size();
	public abstract String toString();
	public abstract Collection<Object> values();
	
	/*  abstract methods to handle checkpoint recovery */
	/*  this should be implemented to read the current object */
	public abstract boolean restore(String dirName);
	
	/*  This should be able to restore using the serialised configuration, then calling read */
	public abstract boolean restore();
	
}
