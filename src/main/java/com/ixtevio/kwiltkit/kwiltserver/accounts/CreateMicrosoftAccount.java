/*
 * Sends a Microsoft account-creation request carrying a refresh token and reads back the new
 * account's numeric id. The constructor stores the inputs, getRequestBody serialises them into a
 * session element flagged with create_account="1", and parseResponseDocument checks the reply and
 * stores the id for getAccountId. There are no public setters, so locale stays the device locale
 * taken when the object is built.
 */
package com.ixtevio.kwiltkit.kwiltserver.accounts;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateMicrosoftAccount extends KwiltServerTransaction {

    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/oauth/serviceproviders/microsoft/sessions";

    protected String userName;
    /**
     * Sent as the value of a single access_token named refresh_token.
     */
    protected String token;
    protected String locale = getSystemLocale();
    protected boolean emailOptIn;
    protected int accountId;

    public CreateMicrosoftAccount() {
        super(ENDPOINT_SUBPATH, "POST");
    }
    public CreateMicrosoftAccount(String userName, String token, boolean emailOptIn) {
        this();
        this.userName = userName;
        this.token = token;
        this.emailOptIn = emailOptIn;
    }

    /**
     * username
     */
    public String getUserName() { return userName;}

    /**
     * Refresh token sent to the server.
     */
    public String getToken() { return token; }

    /**
     * Locale of new user. If not set, default to the system locale of the mobile device.
     */
    public String getLocale(){ return locale; }

    /**
     * True if the new account should be opted in to emails, or false if they should not
     * receive email communications.
     */
    public boolean isEmailOptIn() { return emailOptIn; }

    /**
     * Unique id of the newly created account.
     */
    public int getAccountId() { return accountId; }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document doc = KwiltServerXML.createXmlDocument();


        Element access_token2 = doc.createElement("access_token");
        access_token2.setAttribute("name", "refresh_token");
        access_token2.setAttribute("value", token);

        Element accessTokens = doc.createElement("access_tokens");
        accessTokens.appendChild(access_token2);

        Element session = doc.createElement("session");
        session.setAttribute("create_account", "1");
        session.setAttribute("locale", locale);
        // emailOptIn becomes "1" or "0"; create_account and brand are the same constants for every
        // request.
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
        // A non-None status from the parent ends parsing here without touching accountId.
        if (status != ParseStatus.None)
            return status;

        // The root must be account; any other root throws instead of returning a status.
        Element docElem = doc.getDocumentElement();
        if (!"account".equals(docElem.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        // A missing id, or one that is non-numeric or outside the int range such as "12x" or
        // "9999999999", ends in a KwiltServerResponseException. Only a parsable value like "7"
        // sets accountId.
        String id = KwiltServerXML.getAttributeOrNull(docElem, "id");
        if (id == null) {
            throw new KwiltServerResponseException("Invalid or missing account id in response.");
        }
        try {
            accountId = Integer.parseInt(id);
        } catch (NumberFormatException error) {
            throw new KwiltServerResponseException("Invalid account id in response.");
        }

        return ParseStatus.Completed;
    }
}
