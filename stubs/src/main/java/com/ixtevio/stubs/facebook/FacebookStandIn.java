package com.ixtevio.stubs.facebook;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Facebook, which cannot be had: its users, each with the access token Facebook hands
 * the app for them; the Facebook app's answer to the SDK's sign-in request (ProxyAuth); the Graph
 * API's {@code me} over HTTP on loopback (the SDK reaches it through {@link GraphShadow}); and the
 * share dialog, whose posts go to the signed-in user's feed.
 *
 * Use: {@code new FacebookStandIn().start().pointAppHere()}.
 */
public class FacebookStandIn {

    /** The system property {@link GraphShadow} reads: the Graph API's base URL. */
    public static final String GRAPH_PROPERTY = "facebook.graph";

    /** A Facebook user, the token the app gets for them and the links they posted. */
    public static class User {
        public final String id, name, email, token;
        public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

        User(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        }
    }

    private final Map<String, User> usersByToken = new LinkedHashMap<>();
    private HttpServer server;

    /** Binds a free port on 127.0.0.1 and serves the Graph API. */
    public FacebookStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                graph(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    /** Points the SDK's Graph requests here. */
    public FacebookStandIn pointAppHere() {
        System.setProperty(GRAPH_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return this;
    }

    public synchronized User addUser(String name, String email) {
        User user = new User(String.valueOf(100000000000000L + usersByToken.size() + 1), name, email);
        usersByToken.put(user.token, user);
        return user;
    }

    /** The user removes the app on Facebook: the token handed out for them no longer holds. */
    public synchronized void revoke(User user) {
        usersByToken.remove(user.token);
    }

    /**
     * The Facebook app's answer to the SDK's sign-in request when the user approves: the user's
     * token with the asked permissions, and the signed request naming the user.
     */
    public Intent approve(Intent proxyAuth, User user) {
        String payload = "{\"user_id\":\"" + user.id + "\",\"issued_at\":" + System.currentTimeMillis() / 1000 + "}";
        return new Intent()
                .putExtra("access_token", user.token)
                .putExtra("expires_in", "5184000")
                .putExtra("granted_scopes", proxyAuth.getStringExtra("scope"))
                .putExtra("signed_request", "sig." + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)))
                .putExtra("e2e", proxyAuth.getStringExtra("e2e"));
    }

    /**
     * The user presses "Post" on the share dialog at this address: the link (and quote) go to the
     * feed of the user whose token the dialog carries. Returns the address the dialog then goes to.
     */
    public synchronized String post(String dialogUrl) {
        Uri dialog = Uri.parse(dialogUrl);
        User user = usersByToken.get(dialog.getQueryParameter("access_token"));
        if (user == null) return "fbconnect://success?error_code=190&error_message=Invalid+OAuth+access+token.";
        Map<String, String> post = new LinkedHashMap<>();
        for (String name : new String[]{"link", "quote"}) {
            if (dialog.getQueryParameter(name) != null) post.put(name, dialog.getQueryParameter(name));
        }
        user.posts.add(post);
        return "fbconnect://success?post_id=" + user.id + "_" + user.posts.size();
    }

    /** Graph API: {@code me} with the asked fields for a known token; anything else is an error. */
    private void graph(HttpExchange x) throws IOException {
        Uri request = Uri.parse(x.getRequestURI().toString());
        User user;
        synchronized (this) {
            user = usersByToken.get(request.getQueryParameter("access_token"));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        int status = 400;
        if (!request.getPath().endsWith("/me")) {
            body.put("error", error("Unsupported request.", "GraphMethodException", 100));
        } else if (user == null) {
            body.put("error", error("Invalid OAuth access token.", "OAuthException", 190));
        } else {
            status = 200;
            String fields = request.getQueryParameter("fields");
            for (String field : (fields == null ? "id,name" : fields).split(",")) {
                if (field.equals("id")) body.put("id", user.id);
                if (field.equals("name")) body.put("name", user.name);
                if (field.equals("email")) body.put("email", user.email);
            }
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static Map<String, Object> error(String message, String type, int code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        return error;
    }
}
