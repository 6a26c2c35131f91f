/*
 * Builds a POST to the accounts endpoint whose XML body is a single account element carrying an
 * email attribute. The email is set in the constructor and can be replaced through setEmail before
 * the body is built.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValidateEmail extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts";

    protected String email;

    public ValidateEmail(String email) {
        super(ENDPOINT_SUBPATH, "POST");
        this.email = email;
    }

    /**
     * The body is rebuilt from the current email field on each call, so a setEmail after
     * construction changes what is sent. No null check is made here.
     */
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
