package com.briretia.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class to provide multiple buffered read ahead cacheing of data.
 * General theory of operation is that we have a worker thread that takes
 * from a queue of io buffers.  When a buffer is exhausted, it is placed
 * into the request queue for future use.  This buffer concept decouples
 * read operations for parsing (getNextBuffer) from I/O operations (run)
 *
 */
public class MultiBufferedManager extends Thread
{
    // constant definitions
    private static final int SLEEP_INTERVAL = 500;
    /**
     * Poll timeout for free buffers, so that run rechecks running every 500 ms even when no buffer
     * comes free.
     */
    private static final int REQUEST_CAPACITY = 2;
    
    private LinkedBlockingQueue<IoBuffer> ready;
    /**
     * A deque: push returns buffers to the head and poll takes from the head, so the most recently
     * released buffer is reused first.
     */
    private LinkedBlockingDeque<IoBuffer> free;
    /**
     * Written by drain on the caller's thread and read by the run loop.
     */
    private volatile boolean running  = true;
    
    /**
     * Lock and condition used to wake drain() when the reader thread stops.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition empty = lock.newCondition();
    
    /**
     * We can take buffer size and cache buffer count as configuration
     * values.
     */
    private int bufSize;
    private int bufNum;
    
    private FileInputStream is;
    private FileChannel fc;
    private boolean eof = false;
    /** Buffer currently handed out to the reader */
    private IoBuffer current = null;
    
    /** Simple inner class to hold IO requests and allocated buffers */
    private class IoBuffer
    {
        
        protected byte[] buf;
        protected long position = 0;
        protected int pos = 0;
        protected int used = 0;
        
        protected IoBuffer(int bufSize) {
            buf= new byte[bufSize];
        }
        
        /** Set the buffer, when table get free to use it */
        public void setBuffer(byte[] buf, long position, int used) {
            this.buf      =buf;
            this.position =position;
            this.used     =used;
        }
        public byte[] getBuf() {
            return buf;
        }
        public void setBuf(byte[] buf) {
            this.buf = buf;
        }
        public long getPosition() {
            return position;
        }
        public void setPosition(long position) {
            this.position = position;
        }
        public int getPos() {
            return pos;
        }
        public void setPos(int pos) {
            this.pos = pos;
        }
        public int getUsed() {
            return used;
        }
        public void setUsed(int used) {
            this.used = used;
        }
    }
    
    public MultiBufferedManager(FileInputStream is, int bufSize, int bufNum) {
        this.is = is;
        this.fc = is.getChannel();
        this.bufSize = bufSize;
        this.bufNum = bufNum;
        
        // Both queues are bounded by bufNum and together hold all bufNum buffers.
        ready = new LinkedBlockingQueue<IoBuffer>(bufNum);
        free = new LinkedBlockingDeque<IoBuffer>(bufNum);
        // fill the entire buffer up
        for (int i = 0;i < bufNum; i++) {
            free.add(new IoBuffer(bufSize));
        }
    }
    
    public long getPosition() {
        return (current.position + current.pos);
    }
    
    public boolean setPosition(long position) {
        return false;
    }
    
    public PositionByteArrayInputStream getNextBuf() throws InterruptedException {
        // While draining, the buffers already read are still handed out.
        if (running || !ready.isEmpty()) {
            if (current != null) {
                free.push(current);
            }
            current = ready.poll();
            // Wait for IoBuffer.  Strictly speaking this should not block, since
            // the request for a new buffer should be done before the previous
            // one is exhausted, because of this I'm adding this info statement
            if (current == null) {
                System.out.println("waiting for IoBuffer\n");
                current = ready.take();
            }
        }
        
        // The stream exposes only the first used bytes of the buffer, not its full capacity.
        return new PositionByteArrayInputStream(current.buf, 0, current.used);
    }
    /** Method for "no more data", returns current to free set */
    public void releaseBuf() {
        if (current != null) {
            free.push(current);
            current = null;
        }
    }
    
    /**
     * Reader thread: takes free buffers, fills them from the file and
     * places them in the ready queue until stopped.
     */
    
    public void run() {
        System.out.println("CacheManager thread started\n");
        IoBuffer request = null;
        try {
            // The timed poll means a drain that clears running is noticed within SLEEP_INTERVAL
            // even when no buffer is free.
            request = free.poll(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
            
            // Wait for something to be in queue, and process it as necessary
            while (running) {
                if (request != null) {
                    request.position = fc.position();
                    // read returns -1 at end of file. The buffer is still queued with used set to
                    // -1.
                    request.used = is.read(request.buf);
                    if (request.used < 0)
                        this.eof = true;
                    ready.put(request);
                }
                // try and get another request, this will timeout by itself.
                request = free.poll(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
        catch (IOException ioe) {
            System.out.println("I/O error, cache update shutting down: " + ioe + "\n");
            // The reader gets an empty buffer, as at the end of the file, instead of stale data.
            request.used = -1;
            ready.offer(request);
        }
        catch (Exception ie) {
            System.out.println("Interrupt caught during request queue wait, cache update shutting down\n");
        }
        
        System.out.println("CacheManager thread  stopping\n");
        // drain can only be woken by this signal, which is sent once the thread stops.
        lock.lock();
        try
        {
            empty.signal();
        }
        finally
        {
            lock.unlock();
        }
    }
    
    
    public void close() {
        // nothing for now
    }
    
    /**
     * Method to block the calling thread, until
     * the reader thread has stopped reading buffers.
     * May be called multiple times, per draining.
     */
    public void drain() throws InterruptedException {
        // It's OK to set running before wait, the object variables
        //    won't get reset till the monitor is released
        running = false;
        
        lock.lock();
        try
        {
            // Wait for the reader thread to stop; the buffers it has read stay in the ready queue,
            // and getNextBuf still hands them out. The wait is timed, since the thread's one signal
            // may come before it.
            while (isAlive()) {
                empty.await(SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    
}
