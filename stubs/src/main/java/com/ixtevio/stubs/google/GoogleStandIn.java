package com.ixtevio.stubs.google;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Google Play services' sign-in, which Robolectric lacks: the Google accounts on the
 * phone, each with the server auth code Google gives the app for it; the sign-in screen's answer
 * when the user picks one, which signs that account in to the app; and, through
 * {@link GoogleSignInShadow}, the silent sign-in that hands back the signed-in account and the
 * sign-out that forgets it.
 *
 * Use: {@code new GoogleStandIn().pointAppHere()}.
 */
public class GoogleStandIn {

    /** A Google account on the phone. */
    public static class Account {
        public final String id, email, serverAuthCode = "4/" + UUID.randomUUID();

        Account(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private int accounts;
    /** The account signed in to the app, or null. */
    volatile Account signedIn;

    /** Makes the app's Google sign-in client ask this stand-in. */
    public GoogleStandIn pointAppHere() {
        GoogleSignInShadow.google = this;
        return this;
    }

    public synchronized Account addAccount(String email) {
        return new Account("1" + (++accounts), email);
    }

    /** The sign-in screen's answer when the user picks this account: it is signed in to the app. */
    public Intent choose(Account account) {
        signedIn = account;
        return new Intent().putExtra("googleSignInAccount", signInAccount(account));
    }

    static GoogleSignInAccount signInAccount(Account account) {
        try {
            return GoogleSignInAccount.zab(new JSONObject().put("id", account.id).put("email", account.email)
                    .put("obfuscatedIdentifier", account.id).put("serverAuthCode", account.serverAuthCode)
                    .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                    .put("grantedScopes", new org.json.JSONArray().put("email")).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
