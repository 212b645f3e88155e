/*
 * Checks that a ThreadWatcher status report, printed to a buffer that stands in for System.out,
 * shows memory use, the watched group's name and a running worker thread. The worker is started
 * before the report and stopped in finally, and System.out is put back there too, so neither
 * outlasts the test.
 */
package com.briretia.common.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ThreadWatcherTest {

    @Test
    public void reportListsMemoryAndTheThreadsOfEachGroup() throws Exception {
        ThreadGroup group = new ThreadGroup("watched-group");
        SimpleThread worker = new SimpleThread("worker-one", 100);
        worker.start();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush makes each printed line reach the buffer before it is read below.
        System.setOut(new PrintStream(captured, true));
        try {
            new ThreadWatcher(group, 1000).status();
        } finally {
            System.setOut(old);
            worker.deactivate();
        }
        String report = captured.toString();
        assertTrue(report, report.contains("Memory Used: "));
        assertTrue(report, report.contains("Thread Group: watched-group"));
        // (?s) lets the dots match across lines, so the worker must appear at the start of some
        // indented line.
        assertTrue(report, report.matches("(?s).*\\n\\s+Thread: worker-one .*"));
            }
}
