/*
 * Measures the time between start and stop in uptime milliseconds, which do not advance during
 * deep sleep. period and toString are meaningful only after both calls.
 */
package com.ixtevio.kwiltkit;

import android.os.SystemClock;

public class DebugTimer {
    protected long started;
    protected long stopped;

    public void start() {
        started = SystemClock.uptimeMillis();
    }
    public void stop() {
        stopped = SystemClock.uptimeMillis();
    }
    public long getStarted() { return started; }
    public long getStopped() { return stopped; }
    public long period() {
        return stopped - started;
    }
    @Override
    public String toString() {
        // For example, a period of 1500 ms formats as "1.500000 seconds".
        return String.format("%.6f seconds", (double) period()/1000.0);
    }
}
