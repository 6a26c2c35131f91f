package com.ixtevio.kwiltkit.kwiltserver.accounts;

import java.util.Date;

/**
 * Object to describe features that have an end date.
 */
public class ExpirableFeature {
    /**
     * Both fields are final, so a feature cannot change after construction.
     */
    protected final int serviceLevelBit;
    protected final Date expires;

    /**
     * A feature built without a date never expires.
     */
    public ExpirableFeature(int serviceLevelBit) {
        this.serviceLevelBit = serviceLevelBit;
        this.expires = null;
    }
    public ExpirableFeature(int serviceLevelBit, Date expires) {
        this.serviceLevelBit = serviceLevelBit;
        this.expires = expires;
    }

    /**
     * Service level bit value for this feature.
     */
    public int getServiceLevelBit() { return serviceLevelBit; }

    /**
     * Date this feature expires. If null, the feature does not expire.
     */
    public Date getExpires() { return expires; }
}
