/*
 * Reply to a Ping that copies the ping's timestamp into itself.
 */
package com.ixtevio.kwiltkit.domain.bluetooth;

public class Pong extends Ping {
    public Pong(Ping ping) {
        setTimestamp(ping.getTimestamp());
    }
}
