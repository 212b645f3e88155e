package com.briretia.common.utils;

import java.io.Serializable;

//-----------------------------------------------------------------------------
// Simple counter class used to keep track of some value that changes over
// the lifetime of some process.
//-----------------------------------------------------------------------------

public class Counter implements Cloneable, Serializable
{
    // Serialization id for this class
    private static final long serialVersionUID = -290480119385899355l;
    
    // Current counter value
    private long count;
    
    // Initialise counter with the given value    
    public Counter(long i)
    {
    	count = i;
    }
    
    /**
     * Every access is synchronized, so concurrent updates are not lost. The long count wraps on
     * overflow without any error.
     */
    public synchronized void increment()
    {
    	count++;
    }
    
    public synchronized void incrementByAmount(long i)
    {
    	count += i;
    }
    
    public synchronized void decrement()
    {
    	count--;
    }
    
    public synchronized void decrementByAmount(long i)
    {
    	count -= i;
    }
    
    public synchronized long value()
    {
    	return count;
    }
    
    public synchronized void setValue(long i)
    {
    	count = i;
    }    
}
