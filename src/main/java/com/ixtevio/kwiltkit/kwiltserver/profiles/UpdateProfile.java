package com.ixtevio.kwiltkit.kwiltserver.profiles;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerRequestException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transaction for updating the current user's account profile.
 */
public class UpdateProfile extends KwiltServerTransaction {

    /**
     * This is the same path as GetProfile. The PUT passed in the constructor is what makes this an
     * update.
     */
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/profile";

    /**
     * These fields serve both as request attributes and as decoded results. A successful parse
     * overwrites email, locale, names and emailOptIn with the server's values.
     */
    protected int accountId;

    protected String email;

    protected String oldPassword;

    protected String newPassword;

    protected String locale;

    protected String firstName;

    protected String lastName;

    /**
     * Boolean rather than boolean so that null can mean "leave out of the request". After a
     * successful parse it is never null.
     */
    protected Boolean emailOptIn;

    protected String oauthClass;

    protected String oauthIdentifier;

    public UpdateProfile() {
        super(ENDPOINT_SUBPATH, "PUT");
    }

    @Override
    protected RequestBody getRequestBody() throws KwiltServerRequestException {
        Document document = KwiltServerXML.createXmlDocument();

        // Each attribute is added only when its field is non-null, so unset fields are left out of
        // the body. An empty string is still sent as an empty attribute.
        Element elementAccount = document.createElement("account");

        if (this.email != null) {
            elementAccount.setAttribute("email", this.email);
        }
        // The current password is sent as "password" and the replacement as "new_password".
        if (this.oldPassword != null) {
            elementAccount.setAttribute("password", this.oldPassword);
        }
        if (this.newPassword != null) {
            elementAccount.setAttribute("new_password", this.newPassword);
        }
        if (this.locale != null) {
            elementAccount.setAttribute("locale", this.locale);
        }
        if (this.firstName != null) {
            elementAccount.setAttribute("first_name", this.firstName);
        }
        if (this.lastName != null) {
            elementAccount.setAttribute("last_name", this.lastName);
        }
        if (this.emailOptIn != null) {
            // Encoded as "1" or "0", the same form that is parsed back from the response.
            elementAccount.setAttribute("email_opt_in", this.emailOptIn ? "1" : "0");
        }

        // The element becomes the document root only after all its attributes are set, and is then
        // serialised into the XML request body.
        document.appendChild(elementAccount);

        String body = KwiltServerXML.getXmlString(document);

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_XML, body);

        return requestBody;
    }

    @Override
    protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
        ParseStatus superParseStatus = super.parseResponseDocument(document);
        // As in GetProfile, a non-None status means the base parser has dealt with the response
        // itself.
        if (superParseStatus != ParseStatus.None) {
            return superParseStatus;
        }

        Element documentElement = document.getDocumentElement();

        if (!"account".equals(documentElement.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        String email = KwiltServerXML.getAttributeOrNull(documentElement, "email");
        String accountId = KwiltServerXML.getAttributeOrNull(documentElement, "id");
        // Unlike GetProfile, a missing locale stays null here instead of falling back to "en_US".
        String locale = KwiltServerXML.getAttributeOrNull(documentElement, "locale");
        String firstName = KwiltServerXML.getAttributeOrNull(documentElement, "first_name");
        String lastName = KwiltServerXML.getAttributeOrNull(documentElement, "last_name");
        String emailOptIn = KwiltServerXML.getAttributeOrNull(documentElement, "email_opt_in");

        // Only id and email_opt_in are required. These checks and the integer parse run before any
        // field is overwritten, so a rejected response leaves the request values intact.
        if (accountId == null) {
            throw new KwiltServerResponseException("Invalid or missing account id in response.");
        }

        // Only the exact strings "0" and "1" pass.
        if (emailOptIn == null || !("0".equals(emailOptIn) || "1".equals(emailOptIn))) {
            throw new KwiltServerResponseException("Invalid or missing email opt-in in response.");
        }

        try {
            // Values like "abc", or "3000000000" (beyond int range), throw here.
            this.accountId = Integer.parseInt(accountId);
        } catch (NumberFormatException e) {
            throw new KwiltServerResponseException("Invalid account id in response.");
        }

        // Attributes absent from the response overwrite the request values with null, so sending
        // again from this instance would omit them.
        this.email = email;
        this.locale = locale;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailOptIn = "1".equals(emailOptIn);

        return ParseStatus.Completed;
    }

    /**
     * Returns the value for the email request attribute.
     *
     * @return The value for the email request attribute.
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * Sets the value for the email request attribute.
     *
     * @param email The value to be set for the email request attribute.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the value for the old password request attribute.
     *
     * @return The value for the old password request attribute.
     */
    public String getOldPassword() {
        return this.oldPassword;
    }

    /**
     * Sets the value for the old password request attribute.
     *
     * @param oldPassword The value to be set for the old password request attribute.
     */
    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    /**
     * Returns the value for the new password request attribute.
     *
     * @return The value for the new password request attribute.
     */
    public String getNewPassword() {
        return this.newPassword;
    }

    /**
     * Sets the value for the new password request attribute.
     *
     * @param newPassword The value to be set for the new password request attribute.
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Returns the value for the locale request attribute.
     *
     * @return The value for the locale request attribute.
     */
    public String getLocale() {
        return this.locale;
    }

    /**
     * Sets the value for the locale request attribute.
     *
     * @param locale The value to be set for the locale request attribute.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns the value for the firstName request attribute.
     *
     * @return The value for the firstName request attribute.
     */
    public String getFirstName() {
        return this.firstName;
    }

    /**
     * Sets the value for the firstName request attribute.
     *
     * @param firstName The value to be set for the firstName request attribute.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the value for the lastName request attribute.
     *
     * @return The value for the lastName request attribute.
     */
    public String getLastName() {
        return this.lastName;
    }

    /**
     * Sets the value for the lastName request attribute.
     *
     * @param lastName The value to be set for the lastName request attribute.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the value for the emailOptIn request attribute.
     *
     * @return The value for the emailOptIn request attribute.
     */
    public Boolean getEmailOptIn() {
        return this.emailOptIn;
    }

    /**
     * Sets the value for the emailOptIn request attribute.
     *
     * @param emailOptIn The value to be set for the emailOptIn request attribute.
     */
    public void setEmailOptIn(Boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    /**
     * Returns the decoded accountId from the response to the request.
     *
     * @return The decoded accountId from the response to the request.
     */
    public int getAccountId() {
        return this.accountId;
    }

    public String getOauthClass() {
        return this.oauthClass;
    }

    public String getOauthIdentifier() {
        return this.oauthIdentifier;
    }

    /**
     * Creates a new {@link AccountProfile} with the attributes decoded from the response to the request.
     *
     * @return A new {@link AccountProfile} with the attributes decoded from the response to the request.
     */
    public AccountProfile getAccountProfile() {
        // Meant for use after a successful parse. Before that, accountId is 0 and the other values
        // are whatever was set for the request.
        AccountProfile accountProfile = new AccountProfile();

        accountProfile.setId(this.accountId);
        accountProfile.setEmail(this.email);
        accountProfile.setLocale(this.locale);
        accountProfile.setFirstName(this.firstName);
        accountProfile.setLastName(this.lastName);
        accountProfile.setEmailOptIn(this.emailOptIn);
        accountProfile.setOauthClass(this.oauthClass);
        accountProfile.setOauthIdentifier(this.oauthIdentifier);

        return accountProfile;
    }
}
