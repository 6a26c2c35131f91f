/*
 * Renames one storage provider by sending a PUT to the storageProviders path with the provider id
 * filled in and an XML body carrying the new friendly name. Both the id and the name must be set
 * before the request is built, or a KwiltServerRequestException is thrown.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RenameStorageProvider extends KwiltServerTransaction {
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/storageProviders/%d";
    protected Integer id;
    protected String friendlyName;

    public RenameStorageProvider() {
        super(ENDPOINT_SUBPATH, "PUT");
    }

    public RenameStorageProvider(int spid, String name) {
        this();
        id = spid;
        friendlyName = name;
    }

    /**
     * The id replaces %d in baseURL and the result is turned into a full URL by
     * kwiltServer.getEndpointURL; for example id 7 gives the endpoint URL for
     * /4.0/rest/accounts/self/storageProviders/7.
     */
    @Override
    protected String getRequestUrl() throws KwiltServerRequestException {
        if (id == null) {
            throw new KwiltServerRequestException("Invalid id for storage provider.");
        }

        String urlPath = String.format(baseURL, id);
        String fullUrl = kwiltServer.getEndpointURL(urlPath);
        return fullUrl;
    }


    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document document = KwiltServerXML.createXmlDocument();

        // A null name fails before anything is built; otherwise the body is a single element, for
        // example storage_provider with friendly_name="Home".
        if (friendlyName == null) {
            throw new KwiltServerRequestException("Invalid friendly name for storage provider.");
        } else {
            Element rootElement = document.createElement("storage_provider");
            rootElement.setAttribute("friendly_name", friendlyName);
            document.appendChild(rootElement);
        }

        String xml = KwiltServerXML.getXmlString(document);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xml);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
