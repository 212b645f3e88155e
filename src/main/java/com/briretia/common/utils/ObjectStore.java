package com.briretia.common.utils;

/**
 * This is a condition object.  Simply wait for the object in it
 * to "appear".  A writer blocks while an object is present, and
 * a reader blocks until one is present.
 */
public final class ObjectStore {
    private Object object = null;     
    
    /** shared, can block first */
    private boolean object_present = false;    // Flag
    
    /** For timed out blocks, that dont wait */
    private boolean times_up = false;
    
    
    /**
     * PUT
     * If a writer puts in the object while times_up is set
     * but nobody takes the object out of the buffer, the object may be stuck in the buffer
     * Thus we only put the object in if times_up is not set, hence the times_up check
     */
    public synchronized void put(Object condition_variable) {
        // Writers wait while an object is present. Interrupts are ignored and the wait resumes.
        while (object_present)
            try
        {
            wait();     // Block, to wait
        }
        catch (InterruptedException ie) {}
        //   double thread block protection
        if( !times_up )
        {
            this.object = condition_variable;
            // Flag, got you now wakeall
            object_present = true;
            notifyAll();
        }
    }
    
    /** Get, without time, waits forever */
    public synchronized Object get() {
        // Block, till the object is present
        while (!object_present)
            try
        {
            wait();
        }
        catch (InterruptedException ie) {}
        
        // Reset, alert
        object_present = false;
        notifyAll();
        return this.object;
    }
    
    /**
     * Get, timed out version.  Marks the store as timed out so that
     * a late writer does not leave an object behind.
     */
    public synchronized Object get(long timeout) {
        // Polls in steps of one tenth of the timeout, e.g. 1000 ms gives 100 ms waits. A timeout
        // below 10 gives wait(0), which waits until notified.
        long delay = timeout/10;
        long startTime = System.currentTimeMillis();
        
        // Block, till the object is present
        while (!object_present)
        {
            try {
                wait(delay);
            } catch (InterruptedException ie) {
            }
            long timeSoFar = System.currentTimeMillis() - startTime;
            if (timeSoFar > timeout)  break;
        }	// while
        
        // After timeout or having retrieved contents,
        // 	notify any other waiters
        times_up    = !object_present;			// Only a timeout drops a late writer's object
        Object result = object_present ? object : null;	// null on timeout
        object_present    = false;					// Reset object, so as not to wake anyone else accidentally
        notifyAll();
        
        return result;
    }
    
}
