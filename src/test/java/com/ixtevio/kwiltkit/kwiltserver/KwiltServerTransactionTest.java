package com.ixtevio.kwiltkit.kwiltserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtevio.kwiltkit.kwiltserver.accounts.CreateAccount;
import com.ixtevio.kwiltkit.kwiltserver.accounts.CreateSession;
import com.ixtevio.kwiltkit.kwiltserver.accounts.VerificationSession;
import com.ixtevio.kwiltkit.kwiltserver.preferences.ListPreferences;
import com.ixtevio.stubs.cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * The cloud transport against the cloud stand-in (a transaction's round trip) and against a server
 * giving fixed answers (HTTP error, error document, unreadable answer).
 */
public class KwiltServerTransactionTest {

    private CloudServer cloud;
    private HttpServer fixed;

    @After
    public void tearDown() {
        // Each test starts only one of the two servers, so both fields are checked for null.
        if (cloud != null) cloud.stop();
        if (fixed != null) fixed.stop(0);
        System.clearProperty(KwiltServer.SERVER_PROPERTY);
    }

    @Test
    public void accountMadeThenSignedIn_wrongPasswordRefused() throws Exception {
        cloud = new CloudServer().start();
        cloud.pointAppHere();

        VerificationSession free = new VerificationSession("ann@example.com");
        free.run();
        assertTrue(free.isNewUser());

        CreateAccount create = new CreateAccount("ann@example.com", "secret", true);
        create.run();
        assertFalse(create.returnedErrors());
        assertEquals(cloud.findAccount("ann@example.com").id, create.getAccountId());

        VerificationSession taken = new VerificationSession("ann@example.com");
        taken.run();
        // The same address, checked again once the account exists, now comes back with error code
        // 1008 instead of the new-user answer.
        assertEquals(1008, taken.getFirstErrorCode());

        CreateSession wrong = new CreateSession("ann@example.com", "guess");
        wrong.run();
        assertTrue(wrong.returnedErrors());
        assertEquals(CloudServer.WRONG_PASSWORD, wrong.getFirstError().code);
        assertEquals(401, wrong.httpStatusCode);

        CreateSession right = new CreateSession("ann@example.com", "secret");
        right.run();
        assertFalse(right.returnedErrors());
        assertNotNull(right.getExpirableFeatures());
        boolean sessionCookie = false;
        for (HttpCookie cookie : KwiltServer.getActiveServer().getCookieStore().getCookies()) {
            // OR-ed so that a match anywhere in the store counts, whatever order the cookies come
            // in.
            sessionCookie |= cookie.getName().equals(CloudServer.SESSION_COOKIE);
        }
        assertTrue(sessionCookie);
    }

    @Test
    public void httpErrorStatus_isReturnedAsError() throws Exception {
        answer(503, "<html>down</html>");
        ListPreferences transaction = new ListPreferences();
        transaction.run();
        assertTrue(transaction.returnedErrors());
        // With no error document to read, the HTTP status itself becomes the first error code, and
        // it is returned as a result rather than thrown.
        assertEquals(503, transaction.getFirstErrorCode());
        assertFalse(transaction.threwException());
    }

    @Test
    public void errorDocument_isReturnedAsError() throws Exception {
        answer(200, "<error code=\"1004\" message=\"Invalid arguments\" details=\"email\"/>");
        ListPreferences transaction = new ListPreferences();
        transaction.run();
        assertEquals(1004, transaction.getFirstErrorCode());
        assertEquals("Invalid arguments", transaction.getFirstError().message);
        assertEquals("email", transaction.getFirstError().details);
        // A 200 answer that holds only an error document is still an error: its attributes fill
        // the first error, and no preferences are set.
        assertEquals(null, transaction.getPreferences());
    }

    @Test
    public void unreadableAnswer_throws() throws Exception {
        answer(200, "not xml");
        ListPreferences transaction = new ListPreferences();
        try {
            transaction.run();
            fail();
        } catch (KwiltServerResponseException expected) {
            // A body that is not XML surfaces as KwiltServerResponseException from run, and the
            // transaction also records that it threw.
            assertTrue(transaction.threwException());
        }
    }

    private void answer(int status, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back when the property
        // is set below.
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which for these ASCII bodies equals the
            // character count; for example, 17 for the 503 page.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        System.setProperty(KwiltServer.SERVER_PROPERTY, "http://127.0.0.1:" + fixed.getAddress().getPort());
    }
}
