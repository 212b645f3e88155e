package com.briretia.common.filter;

import java.io.PrintStream;

/**
 * Special thread that will be created to wait for a process via the {@link java.lang.Process#waitFor()}
 * method. This is needed as the abandoning has to be implemented with a thread
 * that can wait for the process to finish the timeout period otherwise we do
 * not know when to abandon the operation.
 */
class WaiterThread extends Thread {
    
    Process p;
    /**
     * This stays -1 until waitFor() returns, so a caller can tell a finished process from one
     * still running or interrupted.
     */
    int rc = -1;
    PrintStream log;
    
    public WaiterThread(Process toWaitFor, PrintStream log) {
        this.p = toWaitFor;
        this.log = log;
    }
    
    public int getRC() {
        return this.rc;
    }
    
    @Override
    public void run() {     
        try {
            // This blocks until the process exits. It ends early only if the thread is
            // interrupted.
            rc = p.waitFor();
        } catch (InterruptedException ex) {
            log.println("WaiterThread interrupted. \n");
        }
    }
    
}
