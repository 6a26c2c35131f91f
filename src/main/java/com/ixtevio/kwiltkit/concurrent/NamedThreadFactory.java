package com.ixtevio.kwiltkit.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * A {@code ThreadFactory} implementation to create threads with suitable names for debugging support.
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    // The counter tracking how many threads have been created
    protected Integer threadCount = 0;

    // The default namespace for threads used in this factory
    protected final String name;

    // The priority to assign to threads from this factory.
    protected int threadPriority;

    /**
     * Construct the factory.
     *
     * @param name The name to use for new threads
     */
    public NamedThreadFactory(String name) {
        this.name = name;
    }

    /**
     * Create a new thread.
     *
     * @param r The runnable used by the thread
     * @return A new thread
     */
    @Override
    public synchronized Thread newThread(Runnable r) {
        threadCount += 1;

        // Names count from 1, e.g. name "io" gives "io-1", then "io-2".
        Thread thread = new Thread(r, String.format("%s-%d", name, threadCount));

        // set the priority if non zero
        if (threadPriority != 0) {
            // Zero leaves the default priority. Any other value must lie within
            // Thread.MIN_PRIORITY..MAX_PRIORITY, or setPriority throws IllegalArgumentException.
            thread.setPriority(threadPriority);
        }

        return thread;
    }

    /**
     * Set the priority for new threads created by this factory.
     *
     * @param priority
     */
    public void setThreadPriority(int priority) {
        threadPriority = priority;
    }
}
