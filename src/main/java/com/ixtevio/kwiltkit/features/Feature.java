/*
 * Tracks one feature by id and an optional expiry time; a feature with no expiry is enabled, one
 * with an expiry is enabled only until that moment.
 */
package com.ixtevio.kwiltkit.features;

import java.util.Date;

/**
 * Represents a feature that can be enabled or disabled.
 */
public class Feature {
    private static final long MSEC_PER_SEC = 1000;

    protected String id;
    protected Date expiry;

    public Feature(String id) {
        this.id = id;
    }

    /**
     * The lifetime is in seconds and is scaled to milliseconds; a negative lifetime puts the
     * expiry in the past, so the feature starts disabled.
     */
    public Feature(String id, long intialLifetimeSeconds) {
        this.id = id;
        long now = new Date().getTime();
        this.expiry = new Date(now + intialLifetimeSeconds * MSEC_PER_SEC);
    }

    public String getId() {
        return id;
    }

    public boolean getEnabled() {
        // Enabled when no expiry exists or the current time is still before it.
        return (expiry == null || new Date().before(expiry));
    }

    public void setExpirySeconds(long seconds) {
        // Set the expiry if the new one is greater
        long now = new Date().getTime();
        // The expiry only ever moves later, so a shorter grant cannot cut an existing longer one.
        if (expiry == null || now + seconds * MSEC_PER_SEC > expiry.getTime()) {
            expiry = new Date(now + seconds * MSEC_PER_SEC);
        }
    }

    public Date getExpiry() {
        return expiry;
    }

}
