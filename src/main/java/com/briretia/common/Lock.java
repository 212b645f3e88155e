package com.briretia.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Lock is a class to provide file-level locking.
 * It is based on FileLock, which unfortunately doesn't provide access to a LOCK_NB constant to allow non-blocking lock file creation.
 *
 * Obviously, if you've instantiated a new lock and haven't yet locked it, isLockAcquiredForUs will be false. If you've instantiated a lock and locked it, it'll be locked. etc etc.
 *
 * There are special methods to test if anyone has a lock, not just us.
 *
 */

public class Lock {

	/** The channel for the lockfile (which is randomly accessed). */
	private FileChannel channel;
	/** The lock held on the channel, if any. */
	private FileLock lock;
	/** The File represented by the lock*/
	private final java.io.File lockFile;
	/** Whether we've acquired the lock. */
	private boolean isLocked;

	/**
	 * Creates a new instance of Lock without acquiring a lock.
	 * Will have to lock later on, with lock() or tryLock.
	 * @param filename The name of the lock.
	 */

	public Lock(String filename) {
		// No file is touched until lock() or tryLock().
		this.lockFile = new java.io.File(filename);
		this.isLocked = false;
	}

	/**
	 * If the lock file doesn't yet exist, attempt to create it, exception if it fails.
	 * The lock file stays in place, so every process locks the same file.
	 */
	private void createLockFileIfNotExists() {
		if (!lockFile.exists()) {
			try {
				// Returns false if another process created the file first; either way the file
				// exists afterwards.
				lockFile.createNewFile();
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
  }

	public boolean isLockAcquiredForUs() {
		return isLocked;
	}

	/**
	 * Determines whether anyone has a lock.
	 *
	 * @return Whether anyone has a lock on the lockfile.
	 */
	public boolean isLockAcquiredForAnyone() {
		if (isLockAcquiredForUs())
			return true;

		// Probes by taking and releasing the lock. Within one
		// JVM, a region already locked makes tryLock throw OverlappingFileLockException instead of
		// returning false.
		boolean weGotTheLock = tryLock();
		if (weGotTheLock)
			this.release();

		return !weGotTheLock;
	}

	/**
	 * Locks the lockfile.
	 * If it's not yet been created, creates it/
	 * Exceptions if can't be locked.
	 */
	public void lock() {
		createLockFileIfNotExists();
		try {
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
		} catch(FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			// Blocks until no other process holds the lock.
			this.lock = channel.lock();
			isLocked = true;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Locks the lockfile, but if it can't, doesn't mind.
	 * If it can't lock it, doesn't block.
	 *
	 * @return Whether we got the lock.
	 */
	public Boolean tryLock() {
		createLockFileIfNotExists();
		try {
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
		} catch(FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			// Returns null without blocking when another process holds the lock.
			this.lock = channel.tryLock();
			isLocked = (this.lock != null);
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Without the lock the channel is closed again, so a failed attempt keeps no file open.
			if (!isLocked) {
				try {
					channel.close();
				} catch(IOException e) {}
			}
		}
		return isLocked;
	}

	/**
	 * Unlock the lock.
	 * Releases it; the lockfile stays, as another process may be waiting for a lock on it.
	 */
	public void release() {
		try {
			if (lock != null)
				lock.release();
			if (channel != null)
				channel.close();
			isLocked = false;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives <installDir>/admin/reports/reportsUpdate.lock.
	 */
	public static String globalReportUpdateLock(java.io.File installDir) {
		return installDir.getAbsolutePath() + java.io.File.separator
		+ "admin" + java.io.File.separator
		+ "reports" + java.io.File.separator
		+ "reportsUpdate.lock";
	}

	public static String collectionSpecificReportUpdateLock(java.io.File installDir, String collection) {
		// Rejects a null or empty collection. "abc" gives
		// <installDir>/admin/reports/reportsUpdate-abc.lock.
		if (collection == null || collection.isEmpty())
			throw new IllegalArgumentException("collection: " + collection);

		return installDir.getAbsolutePath() + java.io.File.separator
		+ "admin" + java.io.File.separator
		+ "reports" + java.io.File.separator
		+ "reportsUpdate-" + collection + ".lock";
	}

	/**
	 * Returns a string describing the lock's status.
	 */
	public String toString() {
		String lockedStr = (isLocked) ? "LOCKED" : "UNLOCKED";
		String str = lockFile.toString() + " : " + lockedStr;
		return str;
	}
}
