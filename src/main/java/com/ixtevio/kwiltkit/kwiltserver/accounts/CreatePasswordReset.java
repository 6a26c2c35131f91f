/*
 * Asks the server to start a password reset for an email address, sending it with a locale in a
 * single account element. The email comes from the constructor or setEmail, and the locale
 * defaults to the device locale. Response handling is left to the parent transaction.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreatePasswordReset extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/password_reset";

    protected String email;
    protected String locale = getSystemLocale();

    public CreatePasswordReset() {
        super(ENDPOINT_SUBPATH, "POST");
    }
    public CreatePasswordReset(String email) {
        this();
        this.email = email;
    }

    /**
     * Email address of account for which password reset is being generated.
     */
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    /**
     * Locale of user for which password reset is being generated.
     */
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }


    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        // Both checks run before any XML is built. A null email, or a locale cleared with
        // setLocale(null), fails the request with KwiltServerRequestException instead of sending a
        // partial body.
        if (email == null)
            throw new KwiltServerRequestException("Invalid email in request.");
        if (locale == null)
            throw new KwiltServerRequestException("Invalid locale in request.");
        Document doc = KwiltServerXML.createXmlDocument();
        Element account = doc.createElement("account");
        account.setAttribute("locale", locale);
        account.setAttribute("email", email);
        doc.appendChild(account);
        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);
    }

}
