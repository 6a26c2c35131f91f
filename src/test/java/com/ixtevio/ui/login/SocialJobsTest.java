package com.ixtevio.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.stubs.facebook.FacebookStandIn;
import com.ixtevio.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    @Test
    public void explore() throws Exception {
        Host.up(Host.DEFAULT_MEDIA); org.robolectric.shadows.ShadowLog.stream = System.out;
        FacebookStandIn facebook = new FacebookStandIn().start().pointAppHere();
        FacebookStandIn.User user = facebook.addUser("Fay", "fay@example.com");
        com.facebook.GraphResponse r = new com.facebook.GraphRequest(null, "me", null, null).executeAndWait();
        System.out.println("DIRECT " + r); if (r.getError() != null && r.getError().getException() != null) r.getError().getException().printStackTrace(System.out);
        Activity login = Start.launch();
        login.findViewById(R.id.facebook_login_btn).performClick();
        Host.idle(300);
        Intent toFacebook = shadowOf(login).getNextStartedActivity();
        ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, toFacebook);
        shadowOf(c.get()).setCallingActivity(login.getComponentName());
        Activity fb = c.setup().get();
        Host.idle(300);
        Intent proxy = shadowOf(fb).getNextStartedActivity();
        System.out.println("PROXY " + proxy);
        shadowOf(fb).receiveResult(proxy, Activity.RESULT_OK, facebook.approve(proxy, user));
        Host.idle(300);
        System.out.println("FB RESULT " + fb.isFinishing() + " " + shadowOf(fb).getResultCode() + " " + shadowOf(fb).getResultIntent());
        shadowOf(login).receiveResult(toFacebook, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        Host.idle(3000);
        Intent n = shadowOf(login).peekNextStartedActivity();
        System.out.println("NEXT " + n);
        System.out.println("ACCOUNT " + SessionManager.getInstance().getAccount() + " loggedout=" + SessionManager.getInstance().isLoggedOut());
        if (n == null) return;
        Activity terms = Start.follow(login);
        terms.findViewById(R.id.terms_of_use_chkbx).performClick(); Host.idle(300);
        terms.findViewById(R.id.agree_btn).performClick();
        Host.idle(4000);
        System.out.println("TNEXT " + shadowOf(terms).peekNextStartedActivity());
        System.out.println("ACCOUNT " + SessionManager.getInstance().getAccount() + " loggedout=" + SessionManager.getInstance().isLoggedOut());
        for (com.ixtevio.stubs.cloud.CloudServer.Account a : Host.cloud.getAccounts()) System.out.println("CLOUD " + a.email + " " + a.oauthClass + " " + a.oauthIdentifier);
    }
}
