package com.ixtevio.kwiltkit.domain.bluetooth;

/**
 * An RFCOMM ping carrying the sender's time; the device answers with a {@link Pong} holding the
 * same timestamp.
 */
public class Ping {

    private long timestamp;

    public Ping() {
    }

    public Ping(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
