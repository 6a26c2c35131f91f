/*
 * Posts an email to the accounts endpoint and sets a flag based on the reply. getRequestBody wraps
 * the email in one account XML element. parseResponseDocument first lets the base class handle the
 * reply, and only when that returns ParseStatus.None does it inspect the root tag itself.
 * isNewUser starts false and is read after the transaction has run.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VerificationSession extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts";

    protected String email;
    protected boolean isNewUser = false;

    public VerificationSession(String email) {
        super(ENDPOINT_SUBPATH, "POST");
        this.email = email;
    }

    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        RequestBody requestBody;

        Document requestDoc = KwiltServerXML.createXmlDocument();
        Element account = requestDoc.createElement("account");

        account.setAttribute("email", this.email);
        requestDoc.appendChild(account);

        String requestString = KwiltServerXML.getXmlString(requestDoc);

        requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_XML, requestString);

        return requestBody;
    }

    protected ParseStatus parseResponseDocument(Document doc) throws KwiltServerResponseException {
        ParseStatus ps = super.parseResponseDocument(doc);

        // Any status other than None means the base class already settled the document, so that
        // status is passed on unchanged and the flag is not touched.
        if (ps != ParseStatus.None) {
            return ps;
        }

        Element root = doc.getDocumentElement();
        String name = root.getTagName();

        // Only a root tag named account sets the flag. Any other root still completes parsing but
        // leaves isNewUser at its previous value, which is false unless setNewUser changed it.
        if ("account".equals(name)) {
            isNewUser = true;
        }

        ps = ParseStatus.Completed;

        return ps;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }
}
