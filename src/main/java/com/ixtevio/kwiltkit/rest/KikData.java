/*
 * Holds the payload of a Kik request response as filled by Gson. Each field is bound to a
 * snake_case JSON key through @SerializedName, so the Java names may differ, for example
 * kik_browser_url fills kikBrowser. Getters and setters only read and write the fields.
 */
package com.ixtevio.kwiltkit.rest;

import com.google.gson.annotations.SerializedName;

public class KikData {

    @SerializedName("code")
    private String code;
    @SerializedName("kik_browser_url")
    private String kikBrowser;
    /**
     * An int, so a response without this key leaves it at 0 rather than null.
     */
    @SerializedName("expiration")
    private int expiration;
    @SerializedName("kik_code_url")
    private String kikCodeUrl;
    @SerializedName("state")
    private String state;
    @SerializedName("username")
    private String username;
    /**
     * Filled from the signed_data key and kept as an opaque string.
     */
    @SerializedName("signed_data")
    private String signedData;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getKikBrowser() {
        return kikBrowser;
    }

    public void setKikBrowser(String kikBrowser) {
        this.kikBrowser = kikBrowser;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public String getKikCodeUrl() {
        return kikCodeUrl;
    }

    public void setKikCodeUrl(String kikCodeUrl) {
        this.kikCodeUrl = kikCodeUrl;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }
}
