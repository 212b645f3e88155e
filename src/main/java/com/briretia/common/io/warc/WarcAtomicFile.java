/*
 * Wraps each WarcFile operation it overrides or adds in one shared read-write lock, so threads
 * sharing one archive object take turns. Creating, writing, positioning, indexing, scanning and
 * reading records, changing compression or digest settings, and clone all run under the exclusive
 * write lock. openWarcFile, getName, size and getWarcInfoId run under the shared read lock and may
 * overlap one another. Every wrapper releases its lock in a finally block, so an exception from
 * the superclass never leaves the lock held. The opened flag records whether an open or create
 * call has run, and closeWarcFile checks it before closing.
 */
package com.briretia.common.io.warc;

import com.briretia.common.io.warc.index.AtomicWarcIndex;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexEntry;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread safe WARC access with simplified locking. All methods
 * which are modifying or scan the associated WARC file, hold a
 * write lock to ensure changes are atomic. Read only methods
 * hold read locks.
 * 
 */
public class WarcAtomicFile extends WarcFile {
	// control atomic access
	private final ReentrantReadWriteLock warcFileLock = new ReentrantReadWriteLock();
	/**
	 * Both locks come from one reentrant lock. A superclass call that dispatches back into another
	 * write-locked override here takes the write lock again without blocking. A thread holding
	 * only the read lock cannot take the write lock, so code run under the read lock must not
	 * reach a write-locked override.
	 */
	private final Lock readLock = warcFileLock.readLock();
	private final Lock writeLock = warcFileLock.writeLock();
	/**
	 * Holds the result of the last openWarcFile call, or true once any create call has returned.
	 */
	private volatile boolean opened = false;

	public WarcAtomicFile(String filename) throws IOException {
		this(new File(filename), 1);
	}

	public WarcAtomicFile(File warcFile) throws IOException {
		this(warcFile, 1);
	}

	public WarcAtomicFile(File warcFile, int mode) throws IOException {
		super(warcFile, mode);
	}

	public WarcAtomicFile(File warcFile, int mode,
			WarcConstants.CompressionType compressionType) throws IOException {
		super(warcFile, mode, compressionType);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object created = null;

		// The copy is taken while no other locked call on this object is running.
		writeLock.lock();

		try {
			created = super.clone();
		} finally {
			writeLock.unlock();
		}

		return created;
	}

	@Override
	public String toString() {

		return "Serialized " + super.toString();
	}

	/*
	 * Local methods protecting access to WarcFile
	 */
	@Override
	public boolean openWarcFile() throws IOException {
		boolean ok = false;

		// prevent writes but allow access
		readLock.lock();

		try {
			ok = super.openWarcFile();
			// A failed open stores false, so a later closeWarcFile skips the superclass close.
			opened = ok;
		} finally {
			readLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean createWarcFile(String warcFileId) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.createWarcFile(warcFileId);
			// Set even when the create returned false. Only an exception skips it, because the
			// assignment comes after the superclass call.
			opened = true;
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean createWarcFile(String warcFileId, WarcRecordBlock block)
			throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.createWarcFile(warcFileId, block);
			opened = true;
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean createWarcFile(String warcFileId, WarcRecordBlock block,
			int prgssInterval, WarcProgressCallback progress)
			throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.createWarcFile(warcFileId, block, prgssInterval,
					progress);
			opened = true;
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean createIndexedWarcFile(WarcIndex index, String warcFileId,
			WarcRecordBlock block) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.createIndexedWarcFile(index, warcFileId, block);
			opened = true;
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean createIndexedWarcFile(WarcIndex index, String warcFileId,
			WarcRecordBlock block, int chkPntInterval, int warcPrgssInterval,
			WarcProgressCallback warcProgress, int idxPrgssInterval,
			WarcProgressCallback idxProgress) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.createIndexedWarcFile(index, warcFileId, block,
					chkPntInterval, warcPrgssInterval, warcProgress,
					idxPrgssInterval, idxProgress);
			opened = true;
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public void closeWarcFile() throws IOException {

		writeLock.lock();

		try {
			// On a freshly constructed object that was never opened or created, this does nothing.
			if (opened) {
				super.closeWarcFile();
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public WarcEntry readEntry() throws IOException {
		WarcEntry entry = null;

		// Reading the next entry advances the position all callers share, so this read takes the
		// exclusive lock rather than the read lock.
		writeLock.lock();

		try {
			entry = super.readEntry();
		} finally {
			writeLock.unlock();
		}

		return entry;
	}
	
    public byte[] readContentDirect(WarcConstants.CompressionType recordCompression, long position, int length)
            throws IOException {
        byte[] buf = null;
        
        writeLock.lock();

        try {
            // Position, length and compression pass unchanged to the access object, and the write
            // lock keeps its seek and read together.
            buf = this.access.readContentDirect(recordCompression, position, length);
        } finally {
            writeLock.unlock();
        }
        
        return buf;
    }

	public WarcIndex buildIndex(AtomicWarcIndex index)
			throws IllegalStateException, IOException {

		writeLock.lock();

		try {
			// Uses zero checkpoint and progress intervals and no callback. The index passed in is
			// the one returned after the build completes.
			super.buildIndex(index, 0, 0, null);
		} finally {
			writeLock.unlock();
		}

		return index;
	}

	public WarcIndex buildIndex(AtomicWarcIndex index, int chkPntInterval,
			int prgssInterval, WarcProgressCallback progress)
			throws IllegalStateException, IOException {

		writeLock.lock();

		try {
			super.buildIndex(index, chkPntInterval, prgssInterval, progress);
		} finally {
			writeLock.unlock();
		}

		return index;
	}

	public Enumeration<WarcIndexEntry> entries(AtomicWarcIndex index)
			throws IllegalStateException, IOException {
		Enumeration<WarcIndexEntry> warcEnum = null;

		writeLock.lock();

		try {
			// The enumeration is created under the lock but used by the caller after the lock is
			// released.
			warcEnum = super.entries(index);
		} finally {
			writeLock.unlock();
		}

		return warcEnum;
	}

	@Override
	public boolean addIndexedEntry(WarcEntry entry) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.addIndexedEntry(entry);
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean addEntry(WarcEntry entry) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.addEntry(entry);
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public String getName() {
		String name = null;

		// prevent writes but allow access
		readLock.lock();

		try {
			name = super.getName();
		} finally {
			readLock.unlock();
		}

		return name;
	}

	@Override
	public int size() {
		int numEntries = 0;

		// prevent writes but allow access
		readLock.lock();

		try {
			numEntries = super.size();
		} finally {
			readLock.unlock();
		}

		return numEntries;
	}

	@Override
	public String getWarcInfoId() {
		String id = null;

		// prevent writes but allow access
		readLock.lock();

		try {
			id = super.getWarcInfoId();
		} finally {
			readLock.unlock();
		}

		return id;
	}

	@Override
	public void setMessageDigestAlgorithm(String name)
			throws NoSuchAlgorithmException {

		writeLock.lock();

		try {
			super.setMessageDigestAlgorithm(name);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setNoCompressTypes(String key) {

		writeLock.lock();

		try {
			super.setNoCompressTypes(key);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void clearNoCompressTypes() {

		writeLock.lock();

		try {
			super.clearNoCompressTypes();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public boolean setWritePosition(long position) throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.setWritePosition(position);
		} finally {
			writeLock.unlock();
		}

		return ok;
	}

	@Override
	public boolean checkpoint() throws IOException {
		boolean ok = false;

		writeLock.lock();

		try {
			ok = super.checkpoint();
		} finally {
			writeLock.unlock();
		}

		return ok;
	}
}
