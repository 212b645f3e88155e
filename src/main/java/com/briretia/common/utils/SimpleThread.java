package com.briretia.common.utils;

/**
 *
 * Simple Thread class that sleeps for a set amount of time
 * and checks whether it has been deactivated. The sleep
 * interval is in ms.
 *
 */

public final class SimpleThread extends Thread
{
  /**
   * The loop reads active only between sleeps, so after deactivate() the thread can still sleep up
   * to one full interval before it ends.
   */
  protected long interval = 0;
  protected boolean active = false;

  /**
   * Set up the simple thread with a sleep interval
   */
  public SimpleThread(String name, long interval) 
  {

    super(name);

    this.interval = interval;
    active = true;
  }

  /**
   * Starts the thread - which continuously sleeps for 
   * the given interval until deactivated.
   */
  public void run() 
  {

    // An interrupt during sleep ends the loop and the thread silently.
    try 
    {

      while(active) 
      {
        sleep(interval);
      }
    } catch(Exception e) { }
  }

  /**
   * Marks the thread as active so that it keeps running.
   */
  public synchronized void activate() 
  {
    active = true;
  }

  /**
   * Marks the thread as inactive so that it exits after its current sleep.
   */
  public synchronized void deactivate() 
  {
    active = false;
  }
}
