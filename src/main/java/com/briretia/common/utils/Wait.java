package com.briretia.common.utils;

/**
 * Encapsulates waiting for an event to occur.  The 
 * event must be completed within a certain timeout
 * period otherwise a TimeoutWaitingException is
 * raised. Timeouts are reported and specified in ms.
 *
 */

public abstract class Wait
{

  /**
   * Define this method in your class to return true
   * when the event has occurred or false otherwise.
   */
  public abstract boolean until();

  /**
   * Loops until the timeout, checking whether until()
   * returns true. If it does, return otherwise sleep
   * and check again. If the timeout is reached a 
   * TimeoutWaitingException is thrown so it can be
   * handled by the calling method.
   *
   * @param timeout The maximum number of ms to wait.
   * @param sleep_time The number of ms to sleep between checks.
   * @param message The message to show if a timeout exception is thrown.
   *
   * @exception TimeoutWaitingException
   *            Thrown when a timeout is encountered.
   */
  public void wait(final int timeout,final int sleep_time,final String message) 
    throws TimeoutWaitingException
  {
    // A timeout of 0 or less throws at once, without calling until().
    int time_waited = 0;

    // Elapsed time is the sum of sleep_time, not a clock reading, so time spent inside until() is
    // not counted.
    while(time_waited < timeout)
    {
      // With timeout 1000 and sleep_time 300, the checks run at 0, 300, 600 and 900 ms. The
      // exception follows the sleep to 1200 with no final check.
      if(until()) { return; }

      // sleep_time must be positive. At 0 the loop ends only when until() returns true.
      time_waited += sleep_time;

      // An interrupt is swallowed, and the interrupted sleep still counts as a full sleep_time.
      try { Thread.sleep(sleep_time); }
      catch(InterruptedException ie) { }
    }

    throw new TimeoutWaitingException(timeout,message);
  }

  /**
   * Exception thrown when an timeout is encountered waiting 
   * for an event to occur.
   */
  public class TimeoutWaitingException extends RuntimeException
  {
    /**
     * As a non-static inner class, it can only be created through a Wait instance.
     */
    private static final long serialVersionUID = 1L;
    private int timeout;
    private String message = null;

    /**
     * Instantiate the TimeoutWaitingException
     * with a message given to indicate which
     * type of event had timed out.
     *
     * @param timeout The timeout period in ms.
     * @param message The message to show if a timeout exception is thrown.
     */
    public TimeoutWaitingException(int timeout,String message)
    {
      this.timeout = timeout;
      this.message = message;
    }

    /**
     * Instantiate the TimeoutWaitingException
     * without a message.
     *
     * @param timeout The timeout period in ms.
     */
    public TimeoutWaitingException(int timeout)
    {
      this.timeout = timeout;
    }

    public String getMessage()
    {
      // For example: "Timeout waiting for 5000ms for 'load' to happen."
      String out = "Timeout waiting for " + timeout + "ms";
      if(message != null) { out += " for '" + message + "' to happen."; }
      return out;
    }
  }
}
