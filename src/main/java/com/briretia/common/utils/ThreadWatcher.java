package com.briretia.common.utils;

import java.util.Date;

/**
 * Thread class for keeping track of memory usage and
 *  thread usage within a program. The interval value reports 
 *  in milliseconds. An example of usage is listed below.
 *
 * <pre>
 *
 *              ThreadGroup main_group = Thread.currentThread().getThreadGroup();
 *              ThreadWatcher thread_watcher = new ThreadWatcher(main_group,10000);
 *              
 *              thread_watcher.start();
 *
 * </pre>
 */

public final class ThreadWatcher extends Thread
{
  protected long interval = 0;
  ThreadLister thread_lister;
  Runtime runtime;
  protected boolean active = false;

  protected static final int K = 1024;  // 1 Kilobyte

  /**
    * Read in an interval and set up the thread.
    * @param interval An interval in milliseconds.
    */
  public ThreadWatcher(ThreadGroup thread_group, long interval) 
  {

    super(thread_group,"ThreadWatcher");

    this.interval = interval;

    thread_lister = new ThreadLister();
    this.runtime = Runtime.getRuntime();

    active = true;
  }

  public void run() 
  {

    try 
    {

      // status() runs before the first sleep, so the first report appears as soon as the thread
      // starts. deactivate() takes effect only after the current sleep.
      while(active) 
      {

        status();

        // sleep for the given interval
        sleep(interval);
      }
    } catch(Exception e) { }
  }

  /**
   * Activate the thread so that it keeps reporting
   */
  public synchronized void activate() 
  {
    active = true;
  }

  /**
   * Deactivate the thread, it will shut itself down after its current sleep
   */
  public synchronized void deactivate() 
  {
    active = false;
  }

  /**
    * Report the status of the memory used and total memory available.
    * The lister is reported to the stdout.
    */
  public void status() 
  {

    Date date = new Date();
    long total_memory = runtime.totalMemory();
    // Used heap is total minus free. For example, 64 MB total with 20 MB free reports 44 MB used.
    // Both values are printed in bytes.
    long memory_used = total_memory - runtime.freeMemory();

    System.out.println("ThreadWatcher: " + "[" + date + "] " + 
         "Memory Used: " + memory_used +
         " Total Memory: " + total_memory);

    ThreadLister.listAllThreads(System.out);
  }

  /**
   * Run the thread watcher for creating a specific number of
   * threads
   *
   * Usage: java [class] <num-threads>
   *
   *
   */
  public static void main(String[] args)
  {
    ThreadWatcher thread_watcher = null;
    ThreadGroup watcher_group = null;
    int num_threads = 10;

    if(args.length < 1)
    {
      System.out.println("Usage: ThreadWatcher <num-threads>");
      System.exit(1);
    }

    try
    {
      // A non-numeric argument throws NumberFormatException, which is caught below, so no thread
      // starts. A negative count fails at the array allocation after the watcher has already
      // started.
      num_threads = Integer.parseInt(args[0]);

      watcher_group = new ThreadGroup("ThreadWatcher");
      // Reports every 10,000 ms. The SimpleThreads wake every 1,000 ms and are never deactivated,
      // so the program runs until it is killed.
      thread_watcher = new ThreadWatcher(watcher_group,10*1000);

      thread_watcher.start();

      SimpleThread[] threads = new SimpleThread[num_threads];

      for(int i=0; i<threads.length; i++)
      {
        threads[i] = new SimpleThread("Thread" + i,1000);
        threads[i].start();
      }

      System.out.println("ThreadWatcher: " + 
                         "Created array of " + threads.length + " threads ...");

    } catch(Exception e) { e.printStackTrace(); }
  }

}
