package com.github.lormenix.simplertmp.io;

/**
 * ThreadController
 * Notified when a thread completes its execution.
 */
public interface ThreadController {
    public void threadHasExited(Thread exitedThread);
}
