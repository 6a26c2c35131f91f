/*
 * Describes a file by an id, a nullable local flag and a MIME type, all three set by the
 * constructor. The id type, sp_id and storage provider id are set afterwards. Setter names use
 * camel case, while the getters keep the underscored field names.
 */
package com.ixtevio.kwiltkit.domain;

public class FileId
{
    private String id = null;
    private Boolean local = null;
    private String mimetype = null;
    private String id_type = null;
    private String sp_id = null;
    /**
     * A primitive long, so it reads 0 until setStorageProviderId is called.
     */
    private long storage_provider_id;

    public FileId(String id, Boolean local, String mimetype)
    {
        this.id = id;
        this.local = local;
        this.mimetype = mimetype;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns a Boolean that may be null, so unboxing it without a null check can throw.
     */
    public Boolean isLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getId_type() {
        return id_type;
    }

    public void setIdType(String id_type) {
        this.id_type = id_type;
    }

    public String getSp_id() {
        return sp_id;
    }

    public void setSpId(String sp_id) {
        this.sp_id = sp_id;
    }

    public long getStorage_provider_id() { return storage_provider_id; }

    public void setStorageProviderId(long storage_provider_id) { this.storage_provider_id = storage_provider_id; }
}
