package com.briretia.common.io.warc.index;

import com.briretia.common.utils.ObjectCache;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>WarcIndexCacheManager buffers and manages the queue of cache requests, allowing update of the cache
 * to be performed in a seperate thread.</b>
 * <p>
 * The class polls the request queue and dequeues records from it to perform
 * the cache operations.  This thread is also responsible for performing flush 
 * and drain operations on the queue, along with handling interrupts if the thread
 * has been interrupted.
 * </p>
 * <p>
 * A fixed pool of request objects is reused for the buffering process in order
 * to reduce GC activity while operating.
 * </p>
 */
public class WarcIndexCacheManager extends Thread {

   /*
    * Constants
    */

   private static final int SLEEP_INTERVAL = 50;
   /**
    * This is the size of the request object pool. put blocks once all 512 objects are queued or in
    * use.
    */
   private static final int REQUEST_CAPACITY = 512;

   private ObjectCache cache;

   /**
    * Every request object is always either in free, in pending, or held by run. free.size() equal
    * to REQUEST_CAPACITY therefore means nothing is outstanding.
    */
   private LinkedBlockingQueue<CacheRequest> pending;
   private LinkedBlockingDeque<CacheRequest> free;

   /*
    * Control elements
    */
   private volatile boolean running = true;
   /**
    * The flag is volatile so that the consumer thread sees a flush set by a producer thread.
    */
   private volatile boolean flushQueue = false;
   private final Lock lock = new ReentrantLock();
   /**
    * The consumer signals this condition at the end of each flushRequests pass, and put when it
    * returns a request to the pool after drain. waitUntilFlushed waits on it.
    */
   private final Condition empty = this.lock.newCondition();

   /*
    * Class native logger facility
    */
   public static final Logger log = Logger
      .getLogger("com.briretia.common.io.warc.index.WarcIndexCacheManager");

   /**
    *
    * A pooled key/entry pair queued for insertion into the cache.
    *
    */
   private class CacheRequest {
      private Object key = null;
      private WarcIndexLookupCacheEntry entry = null;

      protected CacheRequest() { }

      protected void setValues(final Object key, final WarcIndexLookupCacheEntry entry) {
         this.key = key;
         this.entry = entry;
      }

      protected void clear() {
         this.key = null;
         this.entry = null;
      }

      public Object getKey() {
         return this.key;
      }

      public WarcIndexLookupCacheEntry getEntry() {
         return this.entry;
      }
   }

   /**
    *
    * Constructor
    *
    */
   public WarcIndexCacheManager(final ObjectCache cache) {
      super("WarcIndexCacheManager");

      log.entering("WarcIndexCacheManager", "WarcIndexCacheManager");

      this.cache = cache;

      this.pending = new LinkedBlockingQueue<CacheRequest>(
         REQUEST_CAPACITY);
      this.free = new LinkedBlockingDeque<CacheRequest>(
         REQUEST_CAPACITY);

      // The pool is filled once here and its objects are reused for the life of the manager.
      for (int i = 0; i < REQUEST_CAPACITY; ++i) {
         this.free.add(new CacheRequest());
      }

      log.exiting("WarcIndexCacheManager", "WarcIndexCacheManager");
   }

   /**
    * Queues an entry for addition to the cache, assuming that the cache manager
    * has not been terminated.  If shutdown, return indication(false) of failure.
    *
    * <b>The cache queue is finite!</b>  The call blocks while no free request
    * objects are available.
    *
    * @param key is a key to characterize entry to be retrieved
    * @param entry the entry to be stored under the key
    * @return whether the manager is still running
    * @throws InterruptedException thrown back to the caller if interrupted
    *                              while waiting on the queues.
    *
    */
   public boolean put(final Object key, final WarcIndexLookupCacheEntry entry) throws InterruptedException {
      log.entering("WarcIndexCacheManager", "put");

      // Once drain has cleared running, nothing is queued and false is returned.
      if (this.running) {
         // This blocks until a pooled request is free. An interrupt propagates to the caller.
         CacheRequest request = this.free.take();

         // running is checked again under the lock that drain takes to clear it, so no request is
         // queued after the manager's last flush.
         this.lock.lock();
         try {
            if (this.running) {
               request.setValues(key, entry);

               // pending has the same capacity as the pool and receives only pooled objects, so
               // this put never waits for space.
               this.pending.put(request);
            } else {
               this.free.push(request);
               this.empty.signalAll();
            }
         } finally {
            this.lock.unlock();
         }
      }

      log.exiting("WarcIndexCacheManager", "put");

      return this.running;
   }

   /**
    * The single thread execution loop involved in the logic needed to dequeue and execute cache requests.
    *
    * <p>
    * Runs in a loop dequeuing requests, polling with a timeout, until drained
    * or interrupted; any remaining requests are then flushed to the cache.
    * </p>
    **/
   @Override
   public void run() {
      log.log(Level.INFO, "CacheManager starting (thread id={0})", this.getId());

      /*
       * Request pointer initialization
       */
      CacheRequest request = null;

      // The first poll happens before the loop. A request polled on the last pass, after running
      // turns false, is then still held and is handed to flushRequests below.
      try {
         /*
          * This loop operates while the terminate signal has not been sent
          * the state of which will change when drain is invoked.
          */
         request = this.pending.poll(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);

         while (this.running) {
            /*
             * Add request if dequeued, any null request shall skip this routine
             */
            if (request != null) {

               log.logp(Level.FINER, "WarcIndexCacheManager", "run",
                  "added entry key=" + request.getKey() + " data=" + request.getEntry());

               this.cache.put(request.getKey(), request.getEntry());

               request.clear();

               // push returns the object to the front of the deque, so the most recently freed
               // object is reused first. The deque can never be full here, because it has the same
               // capacity as the pool.
               this.free.push(request);
            }
            /*
             * If the flush method has been invoked, flush the queue and signal
             * return
             */
            if (this.flushQueue) {

               // The flag is cleared before flushing, so a flush requested during flushRequests is
               // seen on the next pass.
               this.flushQueue = false;

               flushRequests(null);
            }

            // Last step to handle iteration - poll for next element
            request = this.pending.poll(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
         }

      } catch (final Exception ie) {

         log.log(Level.WARNING,
            "Interrupt caught during request queue wait, cache update shutting down");
      }

      // Whichever way the loop ended, any held request and everything still queued are written to
      // the cache, and waiting producers are signalled.
      flushRequests(request);

      log.log(Level.INFO, "CacheManager shutting down (thread id={0})", this.getId());
   }

   /**
    * Flush out all further requests to cache.
    *
    * <p>
    * <b>Execute only by the consuming thread</b>
    * </p>
    **/
   private void flushRequests(final CacheRequest request) {
      log.entering("WarcIndexCacheManager", "flushRequests");

      if (request != null) {

         log.logp(Level.FINER, "WarcIndexCacheManager", "flushRequests",
            "added entry key=" + request.getKey() + " data=" + request.getEntry());

         this.cache.put(request.getKey(), request.getEntry());

         request.clear();

         this.free.push(request);
      }

      // The poll does not block. The loop stops as soon as pending is momentarily empty.
      CacheRequest ptr = this.pending.poll();

      // Loop here to perform any last requests before the manager exits
      while (ptr != null) {

         log.logp(Level.FINER, "WarcIndexCacheManager", "flushRequests",
            "added entry key=" + ptr.getKey() + " data=" + ptr.getEntry());

         this.cache.put(ptr.key, ptr.entry);

         ptr.clear();

         this.free.push(ptr);

         ptr = this.pending.poll();
      }

      this.lock.lock();
      try {
         // Every waiter rechecks the pool size. A signal sent before every object has returned
         // only makes them wait again.
         this.empty.signalAll();
      } finally {
         this.lock.unlock();
      }

      log.exiting("WarcIndexCacheManager", "flushRequests");
   }

   /**
    * Calling thread waits until all request objects have been returned
    * to the free pool.
    *
    * <p>
    * <b>Execute only by producer (calling) threads</b>
    * </p>
    *
    * @throws InterruptedException if interrupted while waiting
    */
   private void waitUntilFlushed() throws InterruptedException {
      log.entering("WarcIndexCacheManager", "waitUntilFlushed");

      this.lock.lock();
      try {
         // The loop repeats the check after each wakeup, spurious or early, and returns only when
         // every pooled object is back in free.
         while (this.free.size() != REQUEST_CAPACITY) {
            this.empty.await();
         }
      } finally {
         this.lock.unlock();
      }

      log.exiting("WarcIndexCacheManager", "waitUntilFlushed");
   }

   /**
    * Flush all outstanding cache requests.
    *
    * <p>
    * <b>Pauses calling thread, waits for the manager thread to empty out
    * request queue of Cache requests</b>
    * </p>
    *
    * @throws InterruptedException thrown by waitUntilFlushed
    */
   public void flush() throws InterruptedException {
      log.log(Level.INFO, "CacheManager thread (id={0}) now flushing request queue", this.getId());

      // The consumer acts on this flag on its next loop pass, at most SLEEP_INTERVAL milliseconds
      // later when idle.
      this.flushQueue = true;

      waitUntilFlushed();
   }

   /**
    * Stop the cache request manager and wait until the queue has been emptied.
    * Subsequent calls to put will not queue requests and return false.
    *
    * @throws InterruptedException thrown by waitUntilFlushed
    */
   public void drain() throws InterruptedException {
      log.log(Level.INFO, "CacheManager thread (id={0}) now draining request queue\n", this.getId());

      // The run loop exits after its current poll, at most SLEEP_INTERVAL milliseconds later. run
      // then flushes the remaining requests and signals waiters. From this point put returns
      // false.
      this.lock.lock();
      try {
         this.running = false;
      } finally {
         this.lock.unlock();
      }

      waitUntilFlushed();
   }
}
