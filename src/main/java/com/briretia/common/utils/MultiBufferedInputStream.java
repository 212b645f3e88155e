package com.briretia.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * InputStream subclass to 
 *  - wrap a FileInputStream, and
 *  - provide multiple buffered read ahead and caching
 *
 * There is only one worker thread that services a set of IoBuffer requests.
 * When a request is fulfilled, the contents are placed in a fifo.
 * The calling thread will wait on this fifo until another buffer is ready.
 *
 */
public class MultiBufferedInputStream extends InputStream {
    
    /**
     * Each read-ahead buffer is 64 KiB (65536 bytes); with BUFFER_NUM the defaults hold 4 x 65536
     * = 262144 bytes.
     */
    public static final int BUFFER_SIZE = 64 * 1024;
    public static final int BUFFER_NUM = 4;
    
    /**
     * Filled buffers in file order. Both queues are bounded to bufNum, and there are only bufNum
     * buffers in total, so put on either queue never waits for capacity.
     */
    private LinkedBlockingQueue<IoBuffer> ready;
    private LinkedBlockingQueue<IoBuffer> free;
    
    /** Reader thread to keep filling queue with data */
    private ReadAhead readAhead = null;
    /**
     * Volatile because the reading thread clears it in stopIo and the worker reads it.
     */
    private volatile boolean running = true;
    
    /**
     * We can take buffer size and cache buffer count as
     * configuration values.  The default is 4x64k buffers.
     */
    private int bufSize = BUFFER_SIZE;
    private int bufNum = BUFFER_NUM;
    
    private FileInputStream is;
    private FileChannel fc;
    
    /** Current IoBuffer to read from */
    private IoBuffer current = null;
    /** File position of the mark */
    private long markPosition = 0;
    /** A read error of the worker, handed to the reader */
    private volatile IOException failure = null;
    
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled by the worker after it finishes a pass, so reposition can wait until no stale
     * reads are in flight.
     */
    private final Condition empty = lock.newCondition();
    
    /**
     * Number of buffers ahead of the current position within which a
     * reposition is served from the queued buffers rather than by moving
     * the file pointer.
     */
    private final int BUF_RANGE = 2;
    /**
     * Replaced in setup with bufSize * BUF_RANGE, e.g. 65536 * 2 = 131072.
     */
    private int readAheadRange = 128 * 1024;
    /**
     * Buffers taken from ready in one batch. Only the reading thread touches this list, so it
     * needs no locking.
     */
    private LinkedList<IoBuffer>nextReadQueue = new LinkedList<IoBuffer>();
    
    /**
     * Statistics block.
     * You'll find these used in setPosition, and elsewhere.
     * All of the *Delay variables are measured in milliseconds.
     */
    private int readyWait = 0;
    // volatile, since two separate threads may update it
    private volatile int freeWait = 0;
    private int reposBuffer = 0; //	just a move of the current IoBuffer pointer
    private int reposList =0;    //	a move within ready or free list
    private int reposFile = 0;   //	actual file i/o
    private int readyMaxQueue = 0;
    private long reposDelay = 0; //	wait time for reposition
    private long readyDelay = 0; //	wait time for ready buffer
    private long freeDelay = 0; // wait time for free buffer
    
    /** Inner private class to hold IO buffers */
    private class IoBuffer {
        protected ByteBuffer buf;
        private long filePosition = 0;
        protected boolean eof = false;
        
        /** Initialize, empty buffer */
        protected IoBuffer(int bufSize) {
            buf = ByteBuffer.allocateDirect(bufSize);
            buf.order(ByteOrder.nativeOrder());
            // Flipping the fresh buffer sets its limit to 0, so it reports no remaining bytes
            // until it is filled.
            buf.flip();
        }
        
        /**
         * filePosition is the channel offset just past this buffer's data, so subtracting the
         * unread bytes gives the offset of the next byte. E.g. a buffer filled up to 131072 with
         * 65436 bytes unread is at 65636. An unfilled buffer (filePosition 0) reports 0 rather
         * than a negative value.
         */
        public long getPosition() {
            long pos = filePosition;
            if (pos > 0)
                pos -= buf.remaining();
            return pos;
        }
        
        public int getPos() {
            return buf.position();
        }
        public int getRemaining() {
            return buf.remaining();
        }
        public boolean hasRemaining() {
            return buf.hasRemaining();
        }
        public void setPos(int pos) {
            buf.position(pos);
        }
        public int get() {
            return buf.get() & 0xFF;
        }
        /**
         * Copies at most the bytes left in this buffer and returns the count actually copied.
         */
        public int get(byte dst[], int offset, int length) {
            int len = length;
            int remaining = buf.remaining();
            if (length > remaining) {
                len = remaining;
            }
            buf.get(dst,offset,len);
            return len;
        }
        public void reset() {
            buf.reset();
        }
        /**
         * readLimit is ignored. The mark lives in this ByteBuffer only and is discarded by clear
         * and flip, so reset works only while the same buffer stays current.
         */
        public void mark(int readLimit) {
            buf.mark();
        }
        public long getFilePosition() {
            return filePosition;
        }
        public void setFilePosition(long filePosition) {
            this.filePosition = filePosition;
        }
    }
    
    /**
     * Read ahead thread.
     * Fills free buffers from the file and places them
     * in the ready queue for the reading thread.
     */
    private class ReadAhead extends Thread {
        
        /**
         * Written by the reading thread in reposition and read by the worker.
         */
        private volatile long position = 0;
        private volatile boolean cleanup = false;
        /**
         * Free buffers drained in one batch. Only the worker thread touches this list.
         */
        private LinkedList<IoBuffer> nextFreeQueue = new LinkedList<IoBuffer>();
        
        /** Initialize, reading from the start of the file */
        public ReadAhead() {
            super("ReadAhead:"+is);
        }
        
        public ReadAhead(long position) {
            super("ReadAhead:"+is);
            this.position = position;
        }
        
        public String toString() {
            return "MultiBufferedInputStream: "+is.toString()+":"+bufSize+"x"+bufNum;
        }
        
        /** Main worker thread, reading and "filling" free queue */
        public void run() {
            System.out.println("MultiBufferedInputStream thread started\n");
            
            // Use the running variable to exit when the stream is stopped
            readFromPosition();
            // After each pass ends, which happens on a reposition or an exception, reading resumes
            // from the current value of position. At end of file the pass waits for a reposition.
            while (running) {
                readFromPosition();
            }
            
            System.out.println("ReadAhead thread shutting down");
            
        }   // run
        
        /**
         * Reposition the thread to a new I/O position.  This is called
         * when the desired position lies beyond the buffered read ahead data.
         */
        public void reposition(long position) throws InterruptedException {
            // Runs on the reading thread. cleanup is set before current and the queued buffers go
            // back to free, so a worker woken by those puts does not start reading at the old
            // position.
            this.position = position;
            ready.drainTo(free);
            cleanup = true;
            free.put(current);
            // current stays null until the caller fetches a buffer from the new position with
            // getNextBuf.
            current = null;     
            
            // We also need to empty the next read queue so it doesnt contain old contents
            for(IoBuffer wrk = nextReadQueue.poll(); wrk != null; wrk = nextReadQueue.poll() ) {
                free.put(wrk);
            }
            
            long begin = System.currentTimeMillis();
            lock.lock();
            try {
                // The worker clears cleanup before taking the lock to signal, so a check made
                // under the lock cannot miss the wake-up.
                while (cleanup) {
                    empty.await();
                }
            } catch (InterruptedException ie) {
                System.out.println("reposition interrupted");
            } finally {
                lock.unlock();
            }
            long done = System.currentTimeMillis();
            reposDelay += (done -begin);
        }
        
        /** Fetch a free buffer, block if none available */
        private IoBuffer getFreeBuf() throws IOException, InterruptedException {
            
            IoBuffer request = nextFreeQueue.poll();
            if (request == null) {
                long begin = System.currentTimeMillis();
                /* This can be accessed by two separate threads.
                 * It is only a monitoring counter.
                 */
                freeWait++;
                // Move every free buffer at once. Block for a single buffer only when none are
                // free.
                if (free.drainTo(nextFreeQueue) < 1) {
                    nextFreeQueue.add(free.take());
                }
                long done = System.currentTimeMillis();
                freeDelay += (done -begin);
                request = nextFreeQueue.poll();
            } 
            
            // Make the whole capacity writable for the next channel read.
            request.buf.clear();
            return request;
        }
        
        /**
         * Fill a set of free buffers from the current I/O position
         * This is also used to handle reposition requests from within
         * the wrapper class.
         */
        private void readFromPosition() {
            IoBuffer request = null;
            int len = 0;
            
            try {
                // Every pass starts by moving the channel to the requested position, which is how
                // a reposition takes effect.
                fc.position(position);
                
                request = getFreeBuf();
                // A reposition may have been requested while this thread was blocked for a free
                // buffer.
                if (!cleanup) {
                    len = fc.read(request.buf);
                }
                
                while ((running) && (!cleanup) && (!isInterrupted())) {
                    // -1 signals we hit eof, so enqueue an eof marker, which holds no data and
                    //    stands at the end of the file, and block for possible reposition
                    request.eof = (len < 0);
                    // Record the offset just past the data now held in this buffer.
                    request.setFilePosition(fc.position());
                    // A read of 0 bytes keeps the same buffer and reads into it again rather
                    // than queueing an empty buffer.
                    if (len != 0) {
                        request.buf.flip();
                        ready.put(request);
                        
                        // Add some monitoring, to track queue size and max
                        int depth = ready.size();
                        if (depth > readyMaxQueue) {
                            readyMaxQueue = depth;
                        }
                        
                        // After end of file, buffers come back as the reader passes the markers,
                        // or all at once on a reposition, which ends this pass.
                        request = getFreeBuf();
                    }
                    // Don't read further once a reposition has been requested
                    if (!cleanup) {
                        len = fc.read(request.buf);
                    }
                }
                
                // If we are containing a request, return it to free
                if (request != null)
                    nextFreeQueue.add(request);
            } catch (InterruptedException ie) {
                System.out.println("readFromPosition: interrupt caught:"+ie);
            } catch (IOException ioe) {
                System.out.println("readFromPosition: I/O exception: "+ioe);
                // Reading stops, and the reader gets the error at an end marker instead of
                // waiting for data that never comes.
                failure = ioe;
                running = false;
                IoBuffer marker = (request != null) ? request : free.poll();
                if (marker != null) {
                    marker.eof = true;
                    marker.buf.limit(0);
                    ready.offer(marker);
                }
            } 
            
            // inefficient, but a very rare case
            if (cleanup)
                ready.drainTo(nextFreeQueue);
            
            // Wake up any waiting reposition calls
            cleanup = false;
            lock.lock();
            try {
                empty.signal();
            } finally {
                lock.unlock();
            }
        }
        
    }
    
    
    /** Construct, with default buffer size and count */
    public MultiBufferedInputStream(FileInputStream is) {
        this.is = is;
        setup();
    }
    /** Construct, with user defined buffer size and count */
    public MultiBufferedInputStream(FileInputStream is, int bufSize,
            int bufNum) {
        this.is = is;
        this.bufSize = bufSize;
        this.bufNum = bufNum;
        setup();
    }
    
    /** Common construction process, with mandatory parameters */
    private void setup() {
        // The channel shares its file position with the FileInputStream.
        fc = is.getChannel();
        
        // Range of queued data within which a reposition avoids
        //    moving the file pointer
        this.readAheadRange = this.bufSize*BUF_RANGE;
        
        // Allocate data structures, and fill up empties
        //   with buffers
        ready = (new LinkedBlockingQueue<IoBuffer>(this.bufNum));
        free = (new LinkedBlockingQueue<IoBuffer>(this.bufNum));
        for( int i = 0; i < this.bufNum; i++ ) {
            free.add(new IoBuffer(bufSize));
        }
        
    }
    
    /** Start the Io thread, read ahead, and block until read */
    public void startIo() throws IOException {
        
        // spawn read ahead thread
        this.readAhead = new ReadAhead();
        this.readAhead.start();
        
        // block to fetch first buffer
        try {
            // Blocks until the first buffer is filled. current is non-null afterwards, which read,
            // getPosition and setPosition rely on.
            getNextBuf();
        }
        catch (InterruptedException ie)
        {
            throw (new IOException(ie));
        }
    }
    
    
    /** Stop the buffered Io thread */
    public void stopIo() {
        // Interrupt as well, in case the thread is blocked on a queue
        running = false;
        // The interrupt wakes the worker if it is blocked in take or put on a queue.
        readAhead.interrupt();
    }
    
    /**
     * Public method to clean up the I/O object
     */
    public void close() {
        stopIo();
        try {
            is.close();
        } catch (IOException ioe) {
            System.out.println("IO exception during input stream close: "+ioe);
        }
    }
    
    private void getNextBuf() throws IOException, InterruptedException {
        if (current != null) {
            // Return the exhausted buffer before fetching, so the worker can refill it.
            free.put(current);
        }
        current = nextReadQueue.poll();
        if (current == null) {
            long begin = System.currentTimeMillis();
            readyWait++;
            /*
             * Take all ready buffers at once, blocking for one if none are ready.
             */
            if (ready.drainTo(nextReadQueue) < 1){
                nextReadQueue.add(ready.take());
            }
            
            long done = System.currentTimeMillis();
            readyDelay += (done -begin);
            current = nextReadQueue.poll();
        }
        if (current.eof && failure != null) {
            throw failure;
        }
    }
    
    /**
     * Return current I/O position
     * This is the file position of the next byte in the current buffer.
     */
    public long getPosition()
    {
        // Requires startIo to have been called, because current is dereferenced.
        return ( this.current.getPosition());
    }
    
    /**
     * Move the I/O position by skipBytes, forward or, when negative, back.
     * In order to service these requests performantly, we have
     * different methods for reposition.
     */
    public boolean setPosition(long skipBytes) {
        boolean ok = true;
        try {
            // skipBytes is relative to the current position. A skip within this buffer only moves
            // its pointer, and the int cast holds because the value is at most the remaining
            // bytes.
            if ((skipBytes) <= current.getRemaining() && -skipBytes <= current.getPos()) {
                long len = skipBytes;
                current.setPos(current.getPos() + (int)len);
                reposBuffer++;
            }
            else if (skipBytes > 0 && !current.eof && (skipBytes) < available()+readAheadRange) {
                long fileOffset = (current.getPosition() + skipBytes);
                
                // Need to search for position along list, drop buffer if skipped
                while (fileOffset > current.getFilePosition()) {
                    getNextBuf();
                }
                current.setPos((int)(fileOffset - current.getPosition()));
                reposList++;
            }
            else {
                // The absolute target must be computed before reposition, because reposition
                // clears current.
                long fileOffset = (skipBytes + getPosition());
                
                readAhead.reposition(fileOffset);
                reposFile++;
                getNextBuf();
            }
        }
        catch (IOException ioe) {
            System.err.println("setPosition interrupted: "+ioe);
            ok = false;
        }
        catch (InterruptedException ie) {
            System.err.println("setPosition interrupted: "+ie);
            ok = false;
        }
        
        return ok;
    }
    
    public int available() {
        // Counts every queued buffer as a full bufSize even if it was only partly filled. E.g. 100
        // + 2 * 65536 = 131172.
        return current.getRemaining() + (nextReadQueue.size()*bufSize);
    }
    
    /** The mark is a file position, so it holds across buffers; readLimit is ignored. */
    public void mark(int readLimit) {
        markPosition = getPosition();
    }
    
    public boolean markSupported() {
        return true;
    }
    
    public int read() throws IOException {
        int result = -1;
        
        try {
            if (!current.hasRemaining()) {
                getNextBuf();
            }
            if (current.eof)
                result = -1;
            else {
                result = current.get();
            }
        }
        catch (InterruptedException ie){
            System.out.println("read: "+ie);
        }
        
        return (result);
    }
    
    
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }
    
    public int read(byte b[], int off, int len) throws IOException {
        int result = -1;
        int remaining = len;
        int reqOff = off;
        int moveLen;
        
        try {
            if (!current.hasRemaining()) {
                getNextBuf();
            }
            if (current.eof)
                result = -1;
            else {
                result = 0;
                
                boolean more = true;
                while (more) {
                    if (remaining <= current.getRemaining()) {
                        moveLen = remaining;
                        remaining = 0;
                        more = false;
                    }
                    else {
                        moveLen = current.getRemaining();
                        remaining -= moveLen;
                    }
                    
                    current.get(b,reqOff,moveLen);
                    reqOff += moveLen;
                    result +=moveLen;
                    
                    // Continue only into buffers already queued. The call never blocks for more
                    // data after the first buffer, so it can return fewer than len bytes.
                    if (remaining>0) {
                        more = (nextReadQueue.size() > 0);
                        // Continue from the next buffer already queued
                        if (more) {
                            getNextBuf();
                            // Stop at the end-of-file marker and return the bytes copied so far.
                            more = !current.eof;
                        }
                    }
                }
            }
        }
        catch (InterruptedException ie){
            System.out.println("read: "+ie);
        }
        return result;
    }
    
    
    public void reset() {
        setPosition(markPosition - getPosition());
    }
    
    /**
     * InputStream skip, to increment the current IO position to
     * an offset relative to the *current* position, not the
     * beginning of file.
     */
    public long skip(long n) {
        long skipped = -1;
        
        try {
            // Refill first so the skip is measured from a buffer that has data.
            if (current.hasRemaining() == false) {
                getNextBuf();
            }
            long start = getPosition();
            if (setPosition(n)) {
                // Returns the number of bytes skipped, or -1 on failure.
                skipped = getPosition() - start;
            }
        } catch (IOException ioe) {
            // this should never happen
            ioe.printStackTrace();
        }
        catch (InterruptedException ie){
            System.out.println("skip: "+ie);
        }
        return skipped;
    }
    
    /** Monitoring methods to gather performance data */
    /** Return number of times read blocked, because ready queue empty */
    public int getReadyWait() {
        return readyWait;
    }
    // Return number of times a free buffer was requested, but none was already at hand
    public int getFreeWait() {
        return freeWait;
    }
    /** Return # times reposition was satisfied within the current buffer */
    public int getReposBuffer() {
        return reposBuffer;
    }
    /** Return # times reposition was satisfied by moving within list */
    public int getReposList() {
        return reposList;
    }
    /** Return # times reposition required the actual file to be moved */
    public int getReposFile() {
        return reposFile;
    }
    public long getReposDelay() {
        return reposDelay;
    }
    public long getReadyDelay() {
        return readyDelay;
    }
    /** Return time spent waiting for free buffers */
    public long getFreeDelay() {
        return freeDelay;
    }
    /** Return max # elements seen in the ready queue */
    public int getReadyMaxQueue() {
        return readyMaxQueue;
    }
}
