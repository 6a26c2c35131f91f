/*
 * Deletes one storage provider by sending a DELETE to the storageProviders path with the provider
 * id filled in.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;

public class DeleteStorageProvider extends KwiltServerTransaction {
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/storageProviders/%d";
    protected Long id;

    public DeleteStorageProvider() {
        super(ENDPOINT_SUBPATH, "DELETE");
    }

    public DeleteStorageProvider(Long id) {
        this();
        this.id = id;
    }

    /**
     * Fails before any request is sent when no id has been set; otherwise the id replaces the %d
     * placeholder, so id 42 ends the path in /storageProviders/42.
     */
    @Override
    protected String getRequestUrl() throws KwiltServerRequestException {
        if (id == null) {
            throw new KwiltServerRequestException("Invalid id for storage provider.");
        }

        return String.format(baseURL, id);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
