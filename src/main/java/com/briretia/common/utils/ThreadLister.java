package com.briretia.common.utils;

import java.io.PrintStream;

/**
 * Lists every thread group and thread of the JVM, indented by group.
 */
public class ThreadLister {

  /** Prints the root thread group and, below it, all its groups and threads */
  public static void listAllThreads(PrintStream out) {
    ThreadGroup root = Thread.currentThread().getThreadGroup();
    while (root.getParent() != null) {
      root = root.getParent();
    }
    listGroup(out, root, "");
  }

  private static void listGroup(PrintStream out, ThreadGroup group, String indent) {
    out.println(indent + "Thread Group: " + group.getName()
        + "  Max Priority: " + group.getMaxPriority()
        + (group.isDaemon() ? " [Daemon]" : ""));
    Thread[] threads = new Thread[group.activeCount() * 2 + 1];
    int threadCount = group.enumerate(threads, false);
    for (int i = 0; i < threadCount; i++) {
      Thread t = threads[i];
      out.println(indent + "    Thread: " + t.getName()
          + "  Priority: " + t.getPriority()
          + (t.isDaemon() ? " [Daemon]" : "")
          + "  State: " + t.getState());
    }
    ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() * 2 + 1];
    int groupCount = group.enumerate(groups, false);
    for (int i = 0; i < groupCount; i++) {
      listGroup(out, groups[i], indent + "    ");
    }
  }
}
