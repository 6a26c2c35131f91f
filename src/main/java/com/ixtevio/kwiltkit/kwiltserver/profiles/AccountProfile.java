/*
 * Holds the signed-in user's account fields: a numeric id, email, locale, first and last name, an
 * email opt-in flag, and an OAuth class and identifier pair. Each field is filled through its own
 * setter.
 */
package com.ixtevio.kwiltkit.kwiltserver.profiles;

/**
 * The current user's account profile as decoded from a profile transaction's response.
 */
public class AccountProfile {

    /**
     * A primitive int, so it reads as 0 until setId is called.
     */
    protected int id;
    protected String email;
    protected String locale;
    protected String firstName;
    protected String lastName;
    /**
     * A boxed Boolean, so it stays null, rather than false, when no opt-in value has been set.
     */
    protected Boolean emailOptIn;
    protected String oauthClass;
    protected String oauthIdentifier;

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmailOptIn(Boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public void setOauthClass(String oauthClass) {
        this.oauthClass = oauthClass;
    }

    public void setOauthIdentifier(String oauthIdentifier) {
        this.oauthIdentifier = oauthIdentifier;
    }
}
