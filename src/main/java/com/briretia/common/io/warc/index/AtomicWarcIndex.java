/*
 * Wraps another WarcIndex so that calls from many threads reach it under one
 * ReentrantReadWriteLock. Each method takes the read or write lock, calls the same method on the
 * wrapped index, and unlocks in a finally block; flush alone skips the locks. The flags opened,
 * cacheRunning and cacheClosed make open, close and cache start/stop calls pass to the wrapped
 * index only when the state changes, so repeated calls do nothing. These flags are only changed
 * while the write lock is held.
 */
package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provides an atomic wrapper around a chosen
 * concrete implementation of the {@link
 * WarcIndex} class.
 *<p>
 * <b>Thread safety implementation notes</b>
 * <br>
 * Use of a reentrant read-write lock will allow only a single update
 * (write) thread access to the index at any one time, guarded via 
 * a {@link java.util.concurrent.locks.ReentrantReadWriteLock#writeLock()}.  Multiple queries
 * may be managed via the {@link java.util.concurrent.locks.ReentrantReadWriteLock#readLock()}.
 *</p>
 */
public class AtomicWarcIndex implements WarcIndex {

   /**
    * The wrapped index. Every call except flush reaches it only while one of the two locks below
    * is held.
    */
   private final WarcIndex index;

   /*
    * used to control serial and parallel access to warc file based index cache
    */
   private final ReentrantReadWriteLock warcFileLock = new ReentrantReadWriteLock();

   /**
    * The shared lock, taken by getWarcAccessors, getIndexFileName, isEmpty, size, contains and
    * isComplete, so these calls can run at the same time.
    */
   private final Lock readLock = warcFileLock.readLock();
   /**
    * The exclusive lock, taken by every mutating call and also by getEntry, getIndexEntry,
    * entries, values and getPosition, so each of those waits for, and then blocks, every other
    * locked call.
    */
   private final Lock writeLock = warcFileLock.writeLock();

   /**
    * Set only when the wrapped index's openIndex returns true, and cleared by closeIndex.
    */
   private boolean opened = false;
   /**
    * Once close sets this it is never cleared, so later close calls do not reach the wrapped index
    * again.
    */
   private boolean cacheClosed = false;
   /**
    * Tracks start and stop, so a repeated startCacheMan or stopCacheMan call reaches the wrapped
    * index only when the state actually changes.
    */
   private boolean cacheRunning = false;

   /**
    * Constructor wraps a supplied WarcIndex within a thread guarded atomic
    * encapsulation.
    */
   public AtomicWarcIndex(WarcIndex index) {
      this.index = index;
   }

   @Override
   public void addAccessor(WarcAccessor access) throws WarcException {

      // The lock is taken before the try, so the finally block only unlocks a lock this thread
      // holds. Every method below uses the same order.
      this.writeLock.lock();

      try {

         this.index.addAccessor(access);
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public WarcAccessor[] getWarcAccessors() {

      WarcAccessor[] accessors;

      this.readLock.lock();

      try {

         accessors = this.index.getWarcAccessors();
      }
      finally {

         this.readLock.unlock();
      }

      return accessors;
   }

   @Override
   public boolean openIndex() throws FileNotFoundException, IOException {

      this.writeLock.lock();

      try {

         if (!this.opened) {

            // A false result leaves opened false, so a later openIndex asks the wrapped index
            // again. Once it is true, further calls skip the wrapped index and return true.
            this.opened = this.index.openIndex();
         }
      }
      finally {

         this.writeLock.unlock();
      }

      return this.opened;
   }

   @Override
   public String getIndexFileName() throws IOException {

      String name = "";

      this.readLock.lock();

      try {

         // Before a successful openIndex, or after closeIndex, the wrapped index is not asked and
         // an empty name is returned.
         if (this.opened) {

            name = this.index.getIndexFileName();
         }
      }
      finally {

         this.readLock.unlock();
      }

      return name;
   }

   @Override
   public void closeIndex() {

      this.writeLock.lock();

      try {

         if (this.opened) {

            this.index.closeIndex();
            // Clearing the flag lets a later openIndex open the wrapped index again.
            this.opened = false;
         }
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void startCacheMan() {

      this.writeLock.lock();

      try {

         if (!this.cacheRunning) {

            this.index.startCacheMan();

            // The flag is set after the call, so if the wrapped startCacheMan throws, it stays
            // false and the next call tries again.
            this.cacheRunning = true;
         }
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void stopCacheMan() {

      this.writeLock.lock();

      try {

         if (this.cacheRunning) {

            this.index.stopCacheMan();

            this.cacheRunning = false;
         }
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void addEntry(WarcEntry entry, long recordPosition, long contentPosition) {

      this.writeLock.lock();

      try {

         this.index.addEntry(entry, recordPosition, contentPosition);
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public WarcEntry getEntry(String key) {

      WarcEntry entry = null;

      // Takes the exclusive lock rather than the read lock, so concurrent getEntry callers run one
      // at a time and also wait for readers.
      this.writeLock.lock();

      try {

         entry = this.index.getEntry(key);
      }
      finally {

         this.writeLock.unlock();
      }

      return entry;
   }

   @Override
   public WarcIndexEntry getIndexEntry(String key) {

      WarcIndexEntry entry = null;

      this.writeLock.lock();

      try {

         entry = this.index.getIndexEntry(key);
      }
      finally {

         this.writeLock.unlock();
      }

      return entry;
   }

   @Override
   public boolean isEmpty() {

      boolean state = false;

      this.readLock.lock();

      try {

         state = this.index.isEmpty();
      }
      finally {

         this.readLock.unlock();
      }

      return state;
   }

   @Override
   public int size() {

      int entries = 0;

      this.readLock.lock();

      try {

         entries = this.index.size();
      }
      finally {

         this.readLock.unlock();
      }

      return entries;
   }

   @Override
   public boolean contains(String key) {

      boolean state = false;

      this.readLock.lock();

      try {

         state = this.index.contains(key);
      }
      finally {

         this.readLock.unlock();
      }

      return state;
   }

   @Override
   public WarcIndexEntry[] entries() {

      WarcIndexEntry[] list = null;

      this.writeLock.lock();

      try {

         list = this.index.entries();
      }
      finally {

         this.writeLock.unlock();
      }

      return list;
   }

   @Override
   public Collection values() {

      Collection group = null;

      this.writeLock.lock();

      try {

         group = this.index.values();
      }
      finally {

         this.writeLock.unlock();
      }

      return group;
   }

   @Override
   public void complete(long position) throws IOException {

      this.writeLock.lock();

      try {

         // The write lock is held for the whole complete or checkpoint run, so no other locked
         // call reaches the wrapped index until it returns or throws.
         this.index.complete(position);
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void checkpoint(long position) throws IOException {

      this.writeLock.lock();

      try {

         this.index.checkpoint(position);
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void close() {

      this.writeLock.lock();

      try {

         if (!this.cacheClosed) {

            this.index.close();

            this.cacheClosed = true;
         }
      }
      finally {

         this.writeLock.unlock();
      }
   }

   @Override
   public void flush() throws InterruptedException {

      // delegated directly, without taking either lock

      this.index.flush();
   }

   @Override
   public long getPosition() {

      long position = 0;

      this.writeLock.lock();

      try {

         position = this.index.getPosition();
      }
      finally {

         this.writeLock.unlock();
      }

      return position;
   }

   @Override
   public boolean isComplete() {

      boolean state = false;

      this.readLock.lock();

      try {

         state = this.index.isComplete();
      }
      finally {

         this.readLock.unlock();
      }

      return state;
   }

}
