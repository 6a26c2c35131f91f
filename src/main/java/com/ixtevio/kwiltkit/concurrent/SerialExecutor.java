package com.ixtevio.kwiltkit.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks given to it one at a time, in the order they were submitted, on a single
 * named background thread.
 */
public class SerialExecutor extends ThreadPoolExecutor {

    public SerialExecutor(String name) {
        super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
    }
}
