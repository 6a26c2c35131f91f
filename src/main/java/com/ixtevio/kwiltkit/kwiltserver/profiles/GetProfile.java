package com.ixtevio.kwiltkit.kwiltserver.profiles;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServerResponseException;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerTransaction;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerXML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transaction for getting the current user's account profile.
 */
       public class GetProfile extends KwiltServerTransaction {

    /**
     * This is the same path as UpdateProfile. This constructor passes no HTTP method, while
     * UpdateProfile passes PUT.
     */
    protected static final String ENDPOINT_SUBPATH = "/4.0/rest/accounts/self/profile";

    /**
     * Holds 0, with emailOptIn false and the strings null, until a response has been parsed.
     */
    protected int accountId;

    protected String email;

    protected String locale;

    protected String firstName;

    protected String lastName;

    protected boolean emailOptIn;

    protected String oauthClass;

    protected String oauthIdentifier;

    public GetProfile() {
        super(ENDPOINT_SUBPATH);
    }

    @Override
    protected ParseStatus parseResponseDocument(Document document) throws KwiltServerResponseException {
        ParseStatus superParseStatus = super.parseResponseDocument(document);
        // Any status other than None from the base parser ends parsing here. Only None lets this
        // class read the account element.
        if (superParseStatus != ParseStatus.None) {
            return superParseStatus;
        }

        Element documentElement = document.getDocumentElement();

        // A root element other than "account" is rejected before any attribute is read.
        if (!"account".equals(documentElement.getTagName())) {
            throw new KwiltServerResponseException("Invalid document element in response");
        }

        String email = KwiltServerXML.getAttributeOrNull(documentElement, "email");
        String accountId = KwiltServerXML.getAttributeOrNull(documentElement, "id");
        // Locale falls back to "en_US" when absent. Every other optional attribute stays null.
        String locale = KwiltServerXML.getAttributeOrDefault(documentElement, "locale", "en_US");
        String firstName = KwiltServerXML.getAttributeOrNull(documentElement, "first_name");
        String lastName = KwiltServerXML.getAttributeOrNull(documentElement, "last_name");
        String emailOptIn = KwiltServerXML.getAttributeOrNull(documentElement, "email_opt_in");
        String oauthClass = KwiltServerXML.getAttributeOrNull(documentElement, "oauth_class");
        String oauthIdentifier = KwiltServerXML.getAttributeOrNull(documentElement, "oauth_identifier");

        // Only id and email_opt_in are required. Email, names and the OAuth attributes may be
        // missing.
        if (accountId == null) {
            throw new KwiltServerResponseException("Invalid or missing account id in response.");
        }

        // Only the exact strings "0" and "1" are accepted; "true", "yes" or "" all throw.
        if (emailOptIn == null || !("0".equals(emailOptIn) || "1".equals(emailOptIn))) {
            throw new KwiltServerResponseException("Invalid or missing email opt-in in response.");
        }

        // Both checks and this parse run before any field is assigned, so a rejected response
        // leaves earlier values in place. Ids such as "12a", or "3000000000" (outside int range),
        // throw here.
        try {
            this.accountId = Integer.parseInt(accountId);
        } catch (NumberFormatException e) {
            throw new KwiltServerResponseException("Invalid account id in response.");
        }

        this.email = email;
        this.locale = locale;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailOptIn = "1".equals(emailOptIn);
        this.oauthClass = oauthClass;
        this.oauthIdentifier = oauthIdentifier;

        return ParseStatus.Completed;
    }

    /**
     * Returns the decoded accountId from the response to the request.
     *
     * @return The decoded accountId from the response to the request.
     */
    public int getAccountId() {
        return this.accountId;
    }

    /**
     * Returns the decoded email from the response to the request.
     *
     * @return The decoded email from the response to the request.
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * Returns the decoded locale from the response to the request.
     *
     * @return The decoded locale from the response to the request.
     */
    public String getLocale() {
        return this.locale;
    }

    /**
     * Returns the decoded firstName from the response to the request.
     *
     * @return The decoded firstName from the response to the request.
     */
    public String getFirstName() {
        return this.firstName;
    }

    /**
     * Returns the decoded lastName from the response to the request.
     *
     * @return The decoded lastName from the response to the request.
     */
    public String getLastName() {
        return this.lastName;
    }

    /**
     * Returns the decoded emailOptIn from the response to the request.
     *
     * @return The decoded emailOptIn from the response to the request.
     */
    public boolean isEmailOptIn() {
        return this.emailOptIn;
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
