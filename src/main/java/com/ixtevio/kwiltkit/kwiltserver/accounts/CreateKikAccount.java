/*
 * Sends a Kik account-creation request and reads back the new account's numeric id. The fields are
 * filled by the constructor or the setters. getRequestBody serialises them into a session element
 * flagged with create_account="1", and parseResponseDocument validates the reply and stores the id
 * in accountId for getAccountId. accountId stays 0 until a response has been parsed successfully.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateKikAccount extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/kik/sessions";

    protected String userName;
    protected String signed_data;
    /**
     * Field initialisers run after the superclass constructor, so every instance starts with the
     * device locale until setLocale replaces it.
     */
    protected String locale = getSystemLocale();
    protected boolean emailOptIn;
    protected int accountId;

    public CreateKikAccount() {
        super(ENDPOINT_SUBPATH, "POST");
    }
    public CreateKikAccount(String userName, String signed_data, boolean emailOptIn) {
        this();
        this.userName = userName;
        this.signed_data = signed_data;
        this.emailOptIn = emailOptIn;
    }

    /**
     * username
     */
    public String getUserName() { return userName;}
    public void setUserName(String userName) { this.userName =userName; }

    /**
     * signed_data
     */
    public String getSigned_data() { return signed_data;}
    public void setSigned_data(String signed_data) { this.signed_data=signed_data; }

    /**
     * Locale of new user. If not set, default to the system locale of the mobile device.
     */
    public String getLocale(){ return locale; }

    public void setLocale(String locale) { this.locale = locale; }

    /**
     * True if the new account should be opted in to emails, or false if they should not
     * receive email communications.
     */
    public boolean isEmailOptIn() { return emailOptIn; }

    public void setEmailOptIn(boolean emailOptIn) { this.emailOptIn = emailOptIn; }

    /**
     * Unique id of the newly created account.
     */
    public int getAccountId() { return accountId; }

    public void setAccountId(int accountId) { this.accountId = accountId; }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();


        // The username and signed data travel as two access_token entries keyed by name, username
        // first and signed_data second, inside one access_tokens wrapper.
        Element access_token = doc.createElement("access_token");
        access_token.setAttribute("name", "username");
        access_token.setAttribute("value", userName);
        Element secondAccess_token = doc.createElement("access_token");
        secondAccess_token.setAttribute("name", "signed_data");
        secondAccess_token.setAttribute("value", signed_data);
        Element accessTokens = doc.createElement("access_tokens");
        accessTokens.appendChild(access_token);
        accessTokens.appendChild(secondAccess_token);
        Element session = doc.createElement("session");
        session.setAttribute("create_account", "1");
        session.setAttribute("locale", locale);
        // The boolean is sent as "1" or "0"; for example, emailOptIn true gives email_opt_in="1".
        // brand is the same constant for every request.
        session.setAttribute("email_opt_in", (emailOptIn ? "1" : "0"));
        session.setAttribute("brand","kwiltkeys");
        session.appendChild(accessTokens);
        doc.appendChild(session);
        String xmlPacket = KwiltServerXML.getXmlString(doc);
        return RequestBody.create(MEDIA_TYPE_APPLICATION_XML, xmlPacket);

    }

    @Override
    protected ParseStatus parseResponseDocument(Document doc) throws KwiltServerResponseException {
        ParseStatus status = super.parseResponseDocument(doc); // parent method checks for errors and handles them
        // Any status other than None from the parent is returned as is, and the account element is
        // then not read.
        if (status != ParseStatus.None)
            return status;

        Element docElem = doc.getDocumentElement();
        // A reply whose root is anything but account is rejected with an exception rather than a
        // status.
        if (!"account".equals(docElem.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        String id = KwiltServerXML.getAttributeOrNull(docElem, "id");
        if (id == null) {
            throw new KwiltServerResponseException("Invalid or missing account id in response.");
        }
        // The id must fit an int. "42" stores 42, while "abc" or "3000000000" makes parseInt
        // throw, which is reported as an invalid account id.
        try {
            accountId = Integer.parseInt(id);
        } catch (NumberFormatException error) {
            throw new KwiltServerResponseException("Invalid account id in response.");
        }

        return ParseStatus.Completed;
    }
}
