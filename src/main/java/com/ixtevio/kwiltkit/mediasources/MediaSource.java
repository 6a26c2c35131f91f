/*
 * Holds one configured media source account: its id, product class name, account holder, state,
 * enable flag and clear stamps, plus a storage session and a selection flag. The product is
 * transient, so it is lost on serialization, and getProduct resolves it again from the class name
 * on first use. needsLocalClear compares the server and local clear stamps, and isSameSource
 * matches on id only, while equals and hashCode compare a wider set of fields. isShoebox and
 * isCompatibleRouter classify streamer-class accounts by the prefix of the account holder.
 */
package com.ixtevio.kwiltkit.mediasources;

import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.io.Serializable;

import javax.annotation.Nullable;

public class MediaSource implements Serializable {
    /**
     * Account holder prefixes tested by isCompatibleRouter (the first two) and isShoebox (the
     * third), only for sources of the streamer class.
     */
    public static final String NETGEAR_PREFIX = "ND";
    public static final String DLINK_PREFIX = "NE";
    public static final String SHOEBOX_PREFIX = "NK";

    protected long id;
    /**
     * Transient, so it is null after deserialization; getProduct rebuilds it from className.
     */
    protected transient MediaSourceProduct product;
    protected String friendlyName;
    protected String className;
    protected String accountHolder;
    protected MediaSourceState state;
    protected boolean enabled;
    protected boolean hasUpdate;
    /**
     * Read by needsLocalClear. A null server stamp means there is nothing to clear, and a null
     * local stamp next to a server stamp means the local side was never cleared.
     */
    protected Long serverCleared;
    protected Long localCleared;
    protected StorageProviderSession session;
    boolean isSelected;
    private boolean hasSDCardReader;


    /**
     * Leaves the source in Unknown state with id 0 and no product or class name, so callers fill
     * it in through the setters.
     */
    public MediaSource() {
        this.id = 0;
        this.product = null;
        this.friendlyName = null;
        this.className = null;
        this.accountHolder = null;
        this.state = MediaSourceState.Unknown;
        this.enabled = true;
        this.serverCleared = null;
        this.localCleared = null;
    }

    /**
     * Builds the on-device source with id -1 and the product registered under -1, using the given
     * name as both display and class name; state Ok makes isActive true at once.
     */
    public MediaSource(final String localMediaSourceName) {
        this.id = -1;
        this.product = MediaSourceProduct.getById(-1);
        this.friendlyName = localMediaSourceName;
        this.className = localMediaSourceName;
        this.state = MediaSourceState.Ok;
        this.enabled = true;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    @Nullable
    public MediaSourceProduct getProduct() {
        // Example: after deserialization product is null, and a className of "dropbox" returns the
        // Dropbox product and caches it. An unregistered class name returns null, and the lookup
        // repeats on the next call.
        if (product == null) {
            product = MediaSourceProduct.getByClassName(className);
        }
        return product;
    }

    public void setProduct(final MediaSourceProduct product) {
        this.product = product;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(final String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(final String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public MediaSourceState getState() {
        return state;
    }

    public void setState(final MediaSourceState state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public boolean getHasUpdate() {
        return hasUpdate;
    }

    /**
     * Both conditions must hold, so a disabled source in Ok and an enabled source in Offline are
     * both inactive.
     */
    public boolean isActive() {
        return (enabled && (state == MediaSourceState.Ok));
    }

    public Long getServerCleared() {
        return serverCleared;
    }

    public void setServerCleared(final Long serverCleared) {
        this.serverCleared = serverCleared;
    }

    public Long getLocalCleared() {
        return localCleared;
    }

    public void setLocalCleared(final Long localCleared) {
        this.localCleared = localCleared;
    }

    public StorageProviderSession getSession() {
        return session;
    }

    public void setSession(final StorageProviderSession session) {
        this.session = session;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(final boolean selected) {
        isSelected = selected;
    }

    /**
     * Example: server 200 and local 150 gives true, while server 150 and local 200, or equal
     * stamps, give false. A null server stamp always gives false, and a null local stamp with any
     * server stamp gives true.
     */
    public boolean needsLocalClear() {
        if (serverCleared == null) {
            return false;
        }
        if (localCleared == null) {
            return true;
        }
        return (serverCleared > localCleared);
    }

    /**
     * Matches on id alone, so two copies with different names or states still count as the same
     * source, unlike equals.
     */
    public boolean isSameSource(final MediaSource source) {
        if (source == null) {
            return false;
        }
        return source.getId() == this.id;
    }

    public boolean isHasSDCardReader() {
        return hasSDCardReader;
    }

    public void setHasSDCardReader(boolean hasSDCardReader) {
        this.hasSDCardReader = hasSDCardReader;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MediaSource that = (MediaSource) o;

        // Compares id, friendlyName, accountHolder, state, session and serverCleared; product,
        // className, enabled, hasUpdate, localCleared and both selection flags are ignored.
        if (id != that.id) return false;
        if (friendlyName != null ? !friendlyName.equals(that.friendlyName) : that.friendlyName != null) return false;
        if (accountHolder != null ? !accountHolder.equals(that.accountHolder) : that.accountHolder != null)
            return false;
        if (state != that.state) return false;
        // The sessions must both be null or be equal.
        if (session != null ? !session.equals(that.session) : that.session != null) return false;
        return !(serverCleared != null ? !serverCleared.equals(that.serverCleared) : that.serverCleared != null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, then mixes in the fields
        // equals compares, leaving out session, so equal objects still hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (friendlyName != null ? friendlyName.hashCode() : 0);
        result = 31 * result + (accountHolder != null ? accountHolder.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (serverCleared != null ? serverCleared.hashCode() : 0);
        return result;
    }

    /**
     * True only for a streamer-class source whose account holder starts with SHOEBOX_PREFIX;
     * className and accountHolder must both be non-null here.
     */
    public boolean isShoebox() {
        boolean isShoebox = className.equals(MediaSourceProduct.MSP_CLASS_KWILT_STREAMER)
                    && accountHolder.startsWith(SHOEBOX_PREFIX);
        return isShoebox;
    }

    /**
     * The same test as isShoebox, but it accepts either of the two router prefixes.
     */
    public boolean isCompatibleRouter() {
        boolean isConnectToRouter = className.equals(MediaSourceProduct.MSP_CLASS_KWILT_STREAMER)
                && (accountHolder.startsWith(NETGEAR_PREFIX) || accountHolder.startsWith(DLINK_PREFIX));
        return isConnectToRouter;
    }

    @Override
    public String toString() {
        return "MediaSource{" +
                "id=" + id +
                ", product=" + product +
                ", friendlyName='" + friendlyName + '\'' +
                ", className='" + className + '\'' +
                ", accountHolder='" + accountHolder + '\'' +
                ", state=" + state +
                ", enabled=" + enabled +
                ", hasUpdate=" + hasUpdate +
                ", serverCleared=" + serverCleared +
                ", localCleared=" + localCleared +
                ", session=" + session +
                ", isSelected=" + isSelected +
                ", hasSDCardReader=" + hasSDCardReader +
                '}';
    }
}
