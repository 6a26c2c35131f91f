package com.ixtevio.kwiltkit.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * ScheduledThreadPoolExecutor with named threads
 *
 */
public class ConcurrentExecutor extends ScheduledThreadPoolExecutor {

    public ConcurrentExecutor(int corePoolSize, String nameSpace) {
        super(corePoolSize, new NamedThreadFactory(nameSpace));

        // idle threads beyond the core size are released immediately
        this.setKeepAliveTime(0, TimeUnit.SECONDS);
    }

    /**
     * Set the priority for this set of thread pools.
     * Threads created after this call will be set to this priority.
     *
     * @param priority
     */
    public void setThreadPriority(int priority) {
        // Only a NamedThreadFactory takes the priority. With any other factory this call does
        // nothing, and threads that already exist keep their priority.
        ThreadFactory factory = getThreadFactory();
        if (factory instanceof NamedThreadFactory) {
            ((NamedThreadFactory) factory).setThreadPriority(priority);
        }
    }

}
