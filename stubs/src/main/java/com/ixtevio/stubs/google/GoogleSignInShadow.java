/*
 * Stand-in for Google Play services' silent sign-in and sign-out under Robolectric: a shadow of
 * GoogleSignInClient that answers from the GoogleStandIn the test or start pointed the app at
 * (the library's own calls, which fail without Play services, when there is none). Named in
 * robolectric.properties (tests and the start).
 */
package com.ixtevio.stubs.google;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = GoogleSignInClient.class, isInAndroidSdk = false)
public class GoogleSignInShadow {
    /** The stand-in that answers; none when null. */
    static volatile GoogleStandIn google;

    @RealObject
    private GoogleSignInClient real;

    /** The account signed in to the app, with its server auth code; SIGN_IN_REQUIRED when none is. */
    @Implementation
    public Task<GoogleSignInAccount> silentSignIn() {
        if (google == null) return reflector(ClientReflector.class, real).silentSignIn();
        GoogleStandIn.Account account = google.signedIn;
        return account != null ? Tasks.forResult(GoogleStandIn.signInAccount(account))
                : Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    @Implementation
    public Task<Void> signOut() {
        if (google == null) return reflector(ClientReflector.class, real).signOut();
        google.signedIn = null;
        return Tasks.forResult(null);
    }

    @ForType(GoogleSignInClient.class)
    interface ClientReflector {
        @Direct
        Task<GoogleSignInAccount> silentSignIn();

        @Direct
        Task<Void> signOut();
    }
}
