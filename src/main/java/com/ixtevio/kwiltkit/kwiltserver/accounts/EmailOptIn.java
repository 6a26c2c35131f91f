/*
 * Updates the signed-in account's email preference with a PUT to the profile endpoint and checks
 * that the server replied with an account element. The flag is fixed at construction and sent as
 * an email_opt_in attribute. Nothing from the reply is stored.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmailOptIn extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/profile";

    /**
     * Defaults to false when the no-argument constructor is used.
     */
    protected boolean emailOptIn;

    public EmailOptIn() {
        super(ENDPOINT_SUBPATH, "PUT");
    }
    public EmailOptIn(boolean emailOptIn) {
        this();
        this.emailOptIn = emailOptIn;
    }


    public boolean isEmailOptIn() { return emailOptIn; }


    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();
        Element account = doc.createElement("account");
        // true is sent as "1" and false as "0".
        account.setAttribute("email_opt_in",(this.emailOptIn?"1":"0"));
        doc.appendChild(account);

        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);
    }

    @Override
    protected ParseStatus parseResponseDocument(Document doc) throws KwiltServerResponseException {
        ParseStatus status = super.parseResponseDocument(doc); // parent method checks for errors and handles them
        // A non-None status from the parent is passed back without checking the root element;
        // otherwise a root other than account throws.
        if (status != ParseStatus.None)
            return status;

        Element docElem = doc.getDocumentElement();
        if (!"account".equals(docElem.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }
        return ParseStatus.Completed;
    }
}
