/*
 * Fetches the OAuth authorization details for one provider class and keeps them for the caller.
 * The class name is placed in the endpoint path at construction, and after the response is parsed
 * the getters return the authorization href, the callback base and the optional denied-callback
 * base.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetStorageProviderAuthorization extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/";
    protected static final String ENDPOINT_SUBPATH_2 = "/authorization";
    protected String className;

    protected String href;
    protected String callbackBaseHref;
    protected String deniedCallbackBaseHref;

    /**
     * Builds the path without any class name; setClassName afterwards only changes the stored
     * field, not the path passed to the superclass.
     */
    public GetStorageProviderAuthorization() {
        super(ENDPOINT_SUBPATH);
    }

    public GetStorageProviderAuthorization(String className) {
        // The class sits between the two path parts, so class abc gives
        // /4.0/rest/accounts/oauth/serviceproviders/abc/authorization.
        super(ENDPOINT_SUBPATH + className + ENDPOINT_SUBPATH_2);
        this.className = className;
    }

    public GetStorageProviderAuthorization(MediaSourceProduct product) {
        super(ENDPOINT_SUBPATH + product.getClassName() + ENDPOINT_SUBPATH_2);
        className = product.getClassName();
    }

    @Override
    protected ParseStatus parseResponseDocument(Document doc) throws KwiltServerResponseException {
        // Any status other than None from the base parser is returned unchanged, and this parser
        // runs only when the base left the document to it.
        ParseStatus status = super.parseResponseDocument(doc);
        if (status != ParseStatus.None)
            return status;

        Element el = doc.getDocumentElement();
        if (!("oauthauthorization".equals(el.getTagName()))) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        String href = KwiltServerXML.getAttributeOrNull(el, "href");
        String callbackBaseHref = KwiltServerXML.getAttributeOrNull(el, "callbackBaseHref");
        String deniedCallbackBaseHref = KwiltServerXML.getAttributeOrNull(el, "deniedCallbackBaseHref");

        // href and callbackBaseHref are required while the denied callback may be null; the fields
        // are written only after both checks pass, so a rejected response leaves the earlier
        // values untouched.
        if (href == null) {
            throw new KwiltServerResponseException("Invalid or missing authorization url in response.");
        }
        if (callbackBaseHref == null) {
            throw new KwiltServerResponseException("Invalid or missing callback url in response.");
        }

        this.href = href;
        this.callbackBaseHref = callbackBaseHref;
        this.deniedCallbackBaseHref = deniedCallbackBaseHref;

        return ParseStatus.Completed;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getHref() {
        return href;
    }

    public String getCallbackBaseHref() {
        return callbackBaseHref;
    }

    public String getDeniedCallbackBaseHref() {
        return deniedCallbackBaseHref;
    }

}
