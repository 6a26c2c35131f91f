/*
 * Keeps the server coordinates (scheme, host, port) and a refresh token for a provider session,
 * plus an expiry date. mapUrl rewrites a media URL to point at that host, keeping only its path
 * and adding the token as a query parameter. It returns the input unchanged until scheme, host, a
 * non-zero port and the token are all set. The String setters parse text, and null or empty text
 * gives null. equals and hashCode use only scheme, host and token, so sessions that differ only in
 * port or expiry compare equal.
 */
package com.ixtevio.kwiltkit.kwiltserver.providers;

import android.net.Uri;

import com.ixtevio.kwiltkit.Helper.Exclude;

import java.io.Serializable;
import java.util.Date;

/**
 * Session coordinates of a storage provider, used to map media URLs.
 *
 */
public class StorageProviderSession implements Serializable {

    @Exclude
    protected java.util.Date expiry;
    protected String scheme;  // 'http', 'https'
    protected String host;  // 'picasaweb.google.com'
    protected Integer port;  // 443
    protected String refreshToken;

    public java.util.Date getExpiry() {
        return expiry;
    }

    public void setExpiry(java.util.Date expiry) {
        this.expiry = expiry;
    }

    /**
     * Treats the text as whole seconds since the epoch, so "60" becomes a Date 60000 ms after the
     * epoch. Integer.parseInt limits the input to int range; larger or non-numeric text throws
     * NumberFormatException.
     */
    public void setExpiry(String expiry) {
        if (expiry == null || expiry.length() == 0) {
            this.expiry = null;
        } else {
            // seconds to milliseconds, in long to avoid int overflow
            java.util.Date expiryDate = new Date(Integer.parseInt(expiry) * 1000L);
            this.expiry = expiryDate;
        }
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Follows the same null-or-empty rule as setExpiry(String); "443" becomes 443.
     */
    public void setPort(String port) {
        if (port == null || port.length() == 0) {
            this.port = null;
        } else {
            this.port = Integer.parseInt(port);
        }
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Only the path of the input survives; its scheme, host, port, query and fragment are all
     * replaced. Null or empty input, any unset coordinate, or port 0 returns the input unchanged.
     */
    public String mapUrl(String url) {
        if (url == null || url.equals("")) return url;
        if (scheme == null || port == null || port == 0 || host == null || refreshToken == null) return url;

        Uri uri = Uri.parse(url);
        String portString = "";
        // Default ports are left out of the result: http with 80 and https with 443 get no suffix,
        // while any other pair, such as https with 8443, gets ":8443".
        if ("http".equals(scheme) && (port == 80)) {
            portString = "";
        } else if ("https".equals(scheme) && (port == 443)) {
            portString = "";
        } else {
            portString = ":" + Integer.toString(port);
        }
        String mappedUrl = scheme+"://"+host+portString+uri.getPath()+"?token="+refreshToken;
        return mappedUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StorageProviderSession that = (StorageProviderSession) o;

        // Port and expiry take no part here, so two sessions are equal when scheme, host and token
        // match by value, with null matching null.
        if (scheme == null ? that.getScheme() != null : !scheme.equals(that.getScheme())) return false;
        if (host == null ? that.getHost() != null : !host.equals(that.getHost())) return false;
        if (refreshToken == null ? that.getRefreshToken() != null : !refreshToken.equals(that.getRefreshToken())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, which keeps equal sessions at equal hash
        // codes.
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (refreshToken != null ? refreshToken.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StorageProviderSession{" +
                "expiry=" + expiry +
                ", scheme='" + scheme + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }
}
