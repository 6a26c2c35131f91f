/*
 * Holds one storage provider's description as a mutable bean. It keeps the provider's identity,
 * link, account holder and two status strings, plus a cleared value, an optional session and a
 * card-reader flag. The String overloads of setId and setCleared accept text, and null or empty
 * text becomes null. toString lists every field except the card-reader flag, and it renders the
 * session through that session's own toString.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

/**
 * Manage storage providers.
 *
 */
public class StorageProvider {

    protected String  productClass;

    public String getProductClass() {
        return productClass;
    }

    public void setProductClass(String productClass) {
        this.productClass = productClass;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Parses decimal text, so "42" becomes 42, while null or "" sets id to null. Non-numeric text,
     * or text outside int range, makes Integer.parseInt throw NumberFormatException and leaves the
     * field unchanged.
     */
    public void setId(String id) {
        if (id == null || id.length() == 0) {
            this.id = null;
        } else {
            this.id = Integer.parseInt(id);
        }
    }

    protected String friendlyName;
    protected Integer id;
    protected String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    protected String accountHolder;
    protected String permanentStatus;
    protected String temporaryStatus;
    protected Long cleared;
    /**
     * May be null; when set, it supplies the host, port and token that
     * StorageProviderSession.mapUrl uses to rewrite media URLs.
     */
    protected StorageProviderSession session;
    /**
     * A primitive, so it starts false and can never be null, unlike the boxed fields; toString
     * leaves it out.
     */
    private boolean hasSdCardReader;

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public String getPermanentStatus() {
        return permanentStatus;
    }

    public void setPermanentStatus(String permanentStatus) {
        this.permanentStatus = permanentStatus;
    }

    public String getTemporaryStatus() {
        return temporaryStatus;
    }

    public void setTemporaryStatus(String temporaryStatus) {
        this.temporaryStatus = temporaryStatus;
    }

    public Long getCleared() {
        return cleared;
    }

    public void setCleared(Long cleared) {
        this.cleared = cleared;
    }

    /**
     * Follows the same null-or-empty rule as setId(String) but parses a long, so "3000000000" is
     * accepted here even though it would overflow setId(String).
     */
    public void setCleared(String cleared) {
        if (cleared == null || cleared.length() == 0) {
            this.cleared = null;
        } else {
            this.cleared = Long.parseLong(cleared);
        }
    }

    public StorageProviderSession getSession() {
        return session;
    }

    public void setSession(StorageProviderSession session) {
        this.session = session;
    }

    public boolean isHasSdCardReader() {
        return hasSdCardReader;
    }

    public void setHasSdCardReader(boolean hasSdCardReader) {
        this.hasSdCardReader = hasSdCardReader;
    }

    @Override
    public String toString() {
        return "StorageProvider{" +
                "productClass='" + productClass + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", id=" + id +
                ", href='" + href + '\'' +
                ", accountHolder='" + accountHolder + '\'' +
                ", permanentStatus='" + permanentStatus + '\'' +
                ", temporaryStatus='" + temporaryStatus + '\'' +
                ", cleared=" + cleared +
                ", session=" + session +
                '}';
    }
}
