/*
 * Requests the OAuth authorization details for one storage provider class and keeps the URLs the
 * server returns. The constructors build the request path from the class name. After the inherited
 * transaction runs, parseResponseDocument validates the XML reply and stores the authorization,
 * callback and denied-callback URLs, which the getters then expose.
 */
package com.ixtevio.kwiltkit.kwiltserver.microsoftLogin;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetMicrosoftProviderAuthorization extends KwiltServerTransaction {
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/";
    protected static final String ENDPOINT_SUBPATH_2 = "/authorization?";

    protected String className;
    protected String href;
    protected String callbackBaseHref;
    protected String deniedCallbackBaseHref;


    /**
     * Uses only the base path, with no class name or authorization suffix, so className stays
     * null. setClassName sets the field later but does not change the path.
     */
    public GetMicrosoftProviderAuthorization() {
        super(ENDPOINT_SUBPATH);
    }

    public GetMicrosoftProviderAuthorization(MediaSourceProduct product) {
        super(ENDPOINT_SUBPATH + product.getClassName() + ENDPOINT_SUBPATH_2);
        this.className = product.getClassName();
    }

    /**
     * For class name "Foo" the path is
     * "/4.0/rest/accounts/oauth/serviceproviders/Foo/authorization?".
     */
    public GetMicrosoftProviderAuthorization(String className) {
        super(ENDPOINT_SUBPATH + className + ENDPOINT_SUBPATH_2);
        this.className = className;
    }
    @Override
    protected ParseStatus parseResponseDocument(Document doc)
            throws KwiltServerResponseException {
        ParseStatus status = super.parseResponseDocument(doc);

        // Any status other than None means the superclass has already handled the document, so
        // that status is passed back unchanged.
        if(status != ParseStatus.None) {
            return status;
        }

        // We expect a single oauthauthorization document element.

        Element docElement = doc.getDocumentElement();

        if(!"oauthauthorization".equals(docElement.getTagName())) {
            throw new KwiltServerResponseException(
                    "Invalid document element in response");
        }

        String href = KwiltServerXML.getAttributeOrNull(
                docElement, "href");

        String callbackBase = KwiltServerXML.getAttributeOrNull(
                docElement, "callbackBaseHref");

        String deniedCallbackBase = KwiltServerXML.getAttributeOrNull(
                docElement, "deniedCallbackBaseHref");

        // href and callbackBaseHref are required, while deniedCallbackBaseHref may be null.
        if(href == null) {
            throw new KwiltServerResponseException(
                    "Invalid or missing authorization url in response.");
        }

        if(callbackBase == null) {
            throw new KwiltServerResponseException(
                    "Invalid or missing callback url in response.");
        }

        // The fields are assigned only after every check passes, so a rejected response leaves any
        // earlier values in place.
        this.href = href;
        this.callbackBaseHref = callbackBase;
        this.deniedCallbackBaseHref = deniedCallbackBase;

        return ParseStatus.Completed;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getHref() {
        return this.href;
    }

    public String getCallbackBaseHref() {
        return this.callbackBaseHref;
    }

    public String getDeniedCallbackBaseHref() {
        return this.deniedCallbackBaseHref;
    }
}
