/*
 * Request body whose single flag, serialized under its field name, asks for a reboot.
 */
package com.ixtevio.kwiltkit.domain;

public class RebootRequestBody {

    private boolean reboot;

    public RebootRequestBody(boolean reboot) {
        this.reboot = reboot;
    }
}
