package com.ixtevio.kwiltkit.session;

import java.util.HashMap;
import java.util.Map;

/**
 * Value holder for one login identity whose type picks the session request SessionManager builds.
 */
public class Account {

    /**
     * Type strings that SessionManager.login switches on. A type with no matching case, such as
     * the guest, phone-number or device types, falls through to the Google session.
     */
    public static final String ACCOUNT_TYPE_KWILT = "com.ixtevio";
    public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook";
    public static final String ACCOUNT_TYPE_KWILT_GUEST = "com.ixtevio.guest";
    public static final String ACCOUNT_TYPE_PHONE_NUMBER = "int.itu";
    public static final String ACCOUNT_TYPE_DEVICE = "com.android";

    public static final String ACCOUNT_IDENTIFIER_GUEST = "anonymous";

    protected final String type;
    protected Boolean emailOptIn;
    protected String userId;
    protected final String identifier;
    protected Map<String, String> coordinates;
    protected final String email;

    /**
     * Type, identifier and email are fixed at construction. User id, opt-in and coordinate entries
     * can change afterwards.
     */
    public Account(String type, Boolean emailOptIn, String identifier, Map<String, String> coordinates, String email, String userId) {
        super();
        this.type = type;
        this.emailOptIn = emailOptIn;
        this.identifier = identifier;
        // Copies the caller's map, so later changes to that map are not seen. A null map makes the
        // HashMap constructor throw NullPointerException.
        this.coordinates = new HashMap<>(coordinates);
        this.email = email;
        this.userId = userId;
    }

    /**
     * Type "com.ixtevio" with identifier "anonymous" gives "com.ixtevio.[anonymous]".
     */
    public String getKey() {
        return String.format("%s.[%s]", this.type, this.identifier);
    }

    public String getType() {
        return type;
    }

    public Boolean getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(Boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the internal map itself, so callers who change it change this account.
     */
    public Map<String, String> getCoordinates() {
        return coordinates;
    }

    public void setMapValue(String key, String value) {
        // A null key or value is skipped, so setMapValue never adds a null entry.
        if (key != null && value != null) {
            coordinates.put(key, value);
        }
    }

    public String getEmail() {
        return email;
    }
}
