package com.ixtevio.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the app's cloud server, which cannot be had: a small HTTP server on
 * loopback that keeps accounts, sessions, OAuth identities, preferences, storage providers, index
 * items, user events, shared links, analytics and Kik sign-in requests in memory, and answers the
 * app's XML transactions (kwiltkit.kwiltserver), its Retrofit JSON/XML calls (Kik SSO included) and
 * its internet probe (ncsi.txt) in the shapes their parsers read.
 *
 * Use: {@code CloudServer s = new CloudServer(deviceHost, devicePort).start(); s.pointAppHere();}
 * — the system property "kwilt.server" then sends every cloud call of the app here. Errors are
 * {@code <error code message details/>} with an HTTP error status; codes 1004 (invalid arguments),
 * 1008 (account exists) and 1017 (no account for these OAuth credentials) are the app's, the others
 * ({@link #NOT_SIGNED_IN}, {@link #WRONG_PASSWORD}, {@link #NOT_FOUND}) are this stand-in's.
 */
public class CloudServer {

    public static final String SERVER_PROPERTY = "kwilt.server";
    public static final String SESSION_COOKIE = "HIPPLAYCSID";
    public static final String DEVICE_CLASS = "mediaConnect";
    public static final int INVALID_ARGUMENTS = 1004;
    public static final int ACCOUNT_EXISTS = 1008;
    public static final int ACCOUNT_MISSING_CREDENTIALS = 1017;
    public static final int NOT_SIGNED_IN = 1001;
    public static final int WRONG_PASSWORD = 1005;
    public static final int NOT_FOUND = 1009;
    public static final int DEVICE_PASSWORD_REFUSED = 1023;

    /** An account and everything the server keeps for it. */
    public static class Account {
        public final int id;
        public String email, password, locale = "en_US", firstName, lastName, oauthClass, oauthIdentifier;
        public boolean emailOptIn;
        public String resetCode;
        public final Map<String, String> preferences = new LinkedHashMap<>();
        public final List<StorageProvider> providers = new ArrayList<>();
        /** Pending user events, JSON texts such as {"message":"…"}; read once. */
        public final List<String> events = new ArrayList<>();
        /** Granted features: service level bit → expiry in Unix seconds, or null for never. */
        public final Map<Integer, Long> expirableFeatures = new LinkedHashMap<>();

        Account(int id) { this.id = id; }
    }

    /** A storage provider (cloud source or media device) of an account. */
    public static class StorageProvider {
        public final int id;
        public String className, friendlyName;
        /** The provider page's callback URL an OAuth source was created with, which the server redeems. */
        public String callbackHref;
        /** The provider's permanent status, e.g. "failedauth"; null while it works. */
        public String permanentStatus;
        /** The account_holder reported; null reports the owner's e-mail. A media device's starts with "NK". */
        public String accountHolder;
        public final Map<String, String> accessTokens = new LinkedHashMap<>();
        public long fileCount;
        /** A media device with an SD card reader (has_sdcard_reader). */
        public boolean hasSdCardReader;

        StorageProvider(int id) { this.id = id; }
    }

    /** An index item (image, video or folder) that index/changes, search and image info report. */
    public static class Item {
        public final long id;
        public String type = "image", name, mimeType = "image/jpeg", sourceUrl, thumbnailUrl, description;
        public int storageProviderId;
        public Long parentId;
        public Date sortingTime = new Date();
        public long updated = System.currentTimeMillis();
        public String tagsJson;
        /** The file's bytes, served at {@link #contentUrl(Item)} as a provider serves its files; null for none. */
        public byte[] content;
        /** Where it was taken (null: unknown), and the city the server's index names for it. */
        public Double latitude, longitude;
        public String city;
        /** Removed from the provider: index changes report it as a deleted_item. */
        public boolean deleted;

        public Item(long id) { this.id = id; }
    }

    private final String deviceHost;
    private final int devicePort;
    private java.util.function.BiPredicate<String, String> deviceAdminCheck = (serial, password) -> true;
    private java.util.function.BooleanSupplier deviceOnline = () -> true;
    private HttpServer server;
    private int nextId = 1;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final List<String> sharedLinkRequests = new ArrayList<>();
    private final List<String> analytics = new ArrayList<>();
    /** Kik sign-in requests by code: state, username, expiry (ms). */
    private final Map<String, String[]> kikRequests = new LinkedHashMap<>();
    /** Lifetime in seconds of a Kik sign-in request. */
    public int kikExpirationSeconds = 120;

    /** Device sessions point at the media device stand-in on 127.0.0.1:42080. */
    public CloudServer() {
        this("127.0.0.1", 42080);
    }

    /** @param deviceHost, devicePort where storage_provider_session sends the app for a media device */
    public CloudServer(String deviceHost, int devicePort) {
        this.deviceHost = deviceHost;
        this.devicePort = devicePort;
    }

    /**
     * How a device bind checks the device's admin password: (serial, password) -> accepted. A bind
     * the check refuses gets error {@link #DEVICE_PASSWORD_REFUSED}, as the device's server would.
     */
    public void setDeviceAdminCheck(java.util.function.BiPredicate<String, String> check) {
        this.deviceAdminCheck = check;
    }

    /** Whether the device has reached the Internet, so that detect_device.php lists it (always, unless set). */
    public void setDeviceOnline(java.util.function.BooleanSupplier online) {
        this.deviceOnline = online;
    }

    /** Binds a free port on 127.0.0.1 and serves. */
    public CloudServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the system property that points the app's cloud addresses here. */
    public void pointAppHere() {
        System.setProperty(SERVER_PROPERTY, getBaseUrl());
    }

    // ---- state for the start and the tests ----

    public synchronized Account addAccount(String email, String password) {
        Account account = new Account(nextId++);
        account.email = email;
        account.password = password;
        accounts.put(account.id, account);
        return account;
    }

    public synchronized Account findAccount(String email) {
        for (Account a : accounts.values()) if (email != null && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    public synchronized Collection<Account> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized StorageProvider addStorageProvider(Account account, String className, String friendlyName) {
        StorageProvider provider = new StorageProvider(nextId++);
        provider.className = className;
        provider.friendlyName = friendlyName;
        account.providers.add(provider);
        return provider;
    }

    public synchronized Item addItem(Item item) {
        items.add(item);
        return item;
    }

    public synchronized List<Item> getItems() { return new ArrayList<>(items); }

    /** Where the item's content is served (no session needed, as a provider's file link). */
    public String contentUrl(Item item) { return getBaseUrl() + "/content/" + item.id; }

    /** The provider lost the item: it leaves search and info, and the next index changes report its deletion. */
    public synchronized void removeItem(Item item) {
        item.deleted = true;
        item.updated = System.currentTimeMillis();
    }

    /**
     * The user follows the mailed reset link: the code the reset request made sets a new password.
     * @return false for a wrong or used code
     */
    public synchronized boolean resetPassword(Account a, String code, String password) {
        if (a.resetCode == null || !a.resetCode.equals(code)) return false;
        a.password = password;
        a.resetCode = null;
        return true;
    }

    /** The Kik user approves the sign-in request with this code (scans the code image or confirms in the app). */
    public synchronized void kikApprove(String code, String username) {
        String[] r = kikRequests.get(code);
        r[0] = "succeeded";
        r[1] = username;
    }

    /** The code of the latest Kik sign-in request, or null. */
    public synchronized String latestKikCode() {
        String code = null;
        for (String c : kikRequests.keySet()) code = c;
        return code;
    }

    public synchronized List<String> getSharedLinkRequests() { return new ArrayList<>(sharedLinkRequests); }

    /** Each analytics post as "Serial|User|body". */
    public synchronized List<String> getAnalytics() { return new ArrayList<>(analytics); }

    // ---- HTTP ----

    private static final Pattern PROVIDER = Pattern.compile("/4\\.0/rest/accounts/self/storageProviders/(\\d+)");
    private static final Pattern OAUTH = Pattern.compile("/4\\.0/rest/accounts/oauth/serviceproviders/([^/]+)/(sessions|authorization)");
    private static final Pattern FILE = Pattern.compile("/4\\.0/rest/index/files/(\\d+)");

    private synchronized void handle(HttpExchange x) throws Exception {
        String fullPath = x.getRequestURI().getPath();
        boolean json = fullPath.startsWith("/api/");
        String path = json ? fullPath.substring(4) : fullPath;
        String method = x.getRequestMethod();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Account me = sessionAccount(x);
        Matcher m;

        if (path.equals("/ncsi.txt")) {
            send(x, 200, "text/plain", "Microsoft NCSI");
        } else if (path.startsWith("/content/")) {
            Item item = null;
            for (Item i : items) if (path.equals("/content/" + i.id) && i.content != null) item = i;
            if (item == null) {
                error(x, 404, NOT_FOUND, "No such file");
            } else {
                send(x, 200, item.mimeType, item.content);
            }
        } else if (path.equals("/detect_device.php")) {
            send(x, 200, "application/json", deviceOnline.getAsBoolean() ? "[{\"url\":\"http://" + deviceHost + ":" + devicePort + "/\"}]" : "[]");
        } else if (path.equals("/mediaconnect_notifications.php")) {
            analytics.add(query.get("Serial") + "|" + query.get("User") + "|" + body);
            send(x, 200, "application/json", "{}");
        } else if (path.endsWith("share_post.php")) {
            sharedLinkRequests.add(body);
            send(x, 200, "application/json", "{\"success\":true,\"url\":\"" + getBaseUrl() + "/s/" + sharedLinkRequests.size() + "\"}");
        } else if (path.equals("/4.0/rest/accounts") && method.equals("POST")) {
            postAccount(x, root(body));
        } else if (path.equals("/4.0/rest/accounts/sessions")) {
            Element s = root(body);
            Account a = findAccount(s.getAttribute("email"));
            if (a == null || a.password == null || !a.password.equals(s.getAttribute("password"))) {
                error(x, 401, WRONG_PASSWORD, "Invalid email or password");
            } else {
                sendSession(x, a, "");
            }
        } else if ((m = OAUTH.matcher(path)).matches()) {
            if (m.group(2).equals("authorization")) {
                String base = getBaseUrl() + "/oauth/" + m.group(1);
                xml(x, 200, "<oauthauthorization href=\"" + esc(base + "/authorize") + "\" callbackBaseHref=\""
                        + esc(base + "/callback") + "\" deniedCallbackBaseHref=\"" + esc(base + "/denied") + "\"/>");
            } else {
                oauthSession(x, m.group(1), root(body));
            }
        } else if (path.equals("/4.0/rest/accounts/password_reset")) {
            Element e = root(body);
            Account a = method.equals("POST") ? findAccount(e.getAttribute("email"))
                    : accounts.get(parseInt(e.getAttribute("account")));
            if (a == null) {
                error(x, 404, NOT_FOUND, "No such account");
            } else if (method.equals("POST")) {
                a.resetCode = UUID.randomUUID().toString();
                xml(x, 200, accountXml(a));
            } else if (!resetPassword(a, e.getAttribute("code"), e.getAttribute("password"))) {
                error(x, 400, INVALID_ARGUMENTS, "Invalid password reset code");
            } else {
                xml(x, 200, accountXml(a));
            }
        } else if (path.equals("/sso/kik/request") && method.equals("POST")) {
            String code = UUID.randomUUID().toString().substring(0, 8);
            kikRequests.put(code, new String[] {"pending", null, String.valueOf(System.currentTimeMillis() + kikExpirationSeconds * 1000L)});
            String data = body.replace(" ", "").contains("\"generate_kik_code\":true")
                    ? "\"kik_code_url\":" + jsonString(getBaseUrl() + "/sso/kik/code/" + code + ".png")
                    : "\"kik_browser_url\":" + jsonString(getBaseUrl() + "/sso/kik/authorize/" + code);
            send(x, 200, "application/json", "{\"success\":true,\"data\":{\"code\":" + jsonString(code)
                    + ",\"expiration\":" + kikExpirationSeconds + "," + data + "}}");
        } else if (path.startsWith("/sso/kik/code/") && kikRequests.containsKey(path.substring(14).replace(".png", ""))) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The image is a blank 64×64 picture, so unlike a real Kik code it encodes nothing
            // that can be scanned; a request here is approved only through kikApprove.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
            send(x, 200, "image/png", png.toByteArray());
        } else if (path.startsWith("/sso/kik/request/")) {
            String[] r = kikRequests.get(path.substring(17));
            if (r == null) {
                send(x, 404, "application/json", "{\"success\":false}");
                return;
            }
            if (r[0].equals("pending") && System.currentTimeMillis() >= Long.parseLong(r[2])) r[0] = "expired";
            // The signed_data sent is just "signed:" followed by the username, not a real
            // signature, so a client that verifies it would reject it.
            send(x, 200, "application/json", "{\"success\":true,\"data\":{\"state\":" + jsonString(r[0])
                    + (r[1] == null ? "" : ",\"username\":" + jsonString(r[1]) + ",\"signed_data\":" + jsonString("signed:" + r[1]))
                    + "}}");
        } else if (me == null) {
            error(x, 401, NOT_SIGNED_IN, "Not signed in");
        } else if (path.equals("/4.0/rest/accounts/self/profile")) {
            if (!method.equals("GET")) {
                Element e = root(body);
                if (e.hasAttribute("new_password")) {
                    if (!e.getAttribute("password").equals(me.password)) {
                        error(x, 403, WRONG_PASSWORD, "Invalid password");
                        return;
                    }
                    me.password = e.getAttribute("new_password");
                }
                if (e.hasAttribute("email")) me.email = e.getAttribute("email");
                if (e.hasAttribute("locale")) me.locale = e.getAttribute("locale");
                if (e.hasAttribute("first_name")) me.firstName = e.getAttribute("first_name");
                if (e.hasAttribute("last_name")) me.lastName = e.getAttribute("last_name");
                if (e.hasAttribute("email_opt_in")) me.emailOptIn = "1".equals(e.getAttribute("email_opt_in"));
            }
            xml(x, 200, accountXml(me));
        } else if (path.equals("/4.0/rest/accounts/self/preferences")) {
            if (!method.equals("GET")) {
                NodeList list = root(body).getElementsByTagName("preference");
                for (int i = 0; i < list.getLength(); i++) {
                    Element p = (Element) list.item(i);
                    me.preferences.put(p.getAttribute("name"), p.getAttribute("value"));
                }
            }
            StringBuilder sb = new StringBuilder("<preferences>");
            for (Map.Entry<String, String> p : me.preferences.entrySet())
                sb.append("<preference name=\"").append(esc(p.getKey())).append("\" value=\"").append(esc(p.getValue())).append("\"/>");
            xml(x, 200, sb.append("</preferences>").toString());
        } else if (path.equals("/4.0/rest/accounts/self/storageProviders") && method.equals("POST")) {
            Element e = root(body);
            StorageProvider p = null;
            // A new authorisation of a class whose provider failed renews that provider.
            for (StorageProvider each : me.providers)
                if (each.className.equals(e.getAttribute("class")) && "failedauth".equals(each.permanentStatus)) p = each;
            if (p != null) p.permanentStatus = null;
            else p = addStorageProvider(me, e.getAttribute("class"),
                    e.hasAttribute("friendly_name") ? e.getAttribute("friendly_name") : e.getAttribute("class"));
            if (e.hasAttribute("callbackHref")) p.callbackHref = e.getAttribute("callbackHref");
            NodeList tokens = e.getElementsByTagName("access_token");
            for (int i = 0; i < tokens.getLength(); i++)
                p.accessTokens.put(((Element) tokens.item(i)).getAttribute("name"), ((Element) tokens.item(i)).getAttribute("value"));
            if (p.accessTokens.containsKey("thirdpartyserial") && !deviceAdminCheck.test(
                    p.accessTokens.get("thirdpartyserial"), p.accessTokens.get("password"))) {
                me.providers.remove(p);
                error(x, 403, DEVICE_PASSWORD_REFUSED, "The device refused the admin password");
                return;
            }
            xml(x, 200, providerXml(p, me));
        } else if (path.equals("/4.0/rest/accounts/self/storageProviders")) {
            StringBuilder sb = new StringBuilder("<storage_providers has_user_event=\"" + (me.events.isEmpty() ? 0 : 1) + "\">");
            for (StorageProvider p : me.providers) sb.append(providerXml(p, me));
            xml(x, 200, sb.append("</storage_providers>").toString());
        } else if ((m = PROVIDER.matcher(path)).matches()) {
            StorageProvider p = null;
            for (StorageProvider each : me.providers) if (each.id == Integer.parseInt(m.group(1))) p = each;
            if (p == null) {
                error(x, 404, NOT_FOUND, "No such storage provider");
            } else if (method.equals("DELETE")) {
                me.providers.remove(p);
                x.sendResponseHeaders(204, -1);
            } else if (method.equals("PUT")) {
                p.friendlyName = root(body).getAttribute("friendly_name");
                xml(x, 200, providerXml(p, me));
            } else if (json) {
                send(x, 200, "application/json", "{\"success\":true,\"data\":{\"file_count\":" + p.fileCount + "}}");
            } else {
                xml(x, 200, providerXml(p, me));
            }
        } else if (path.equals("/4.0/rest/accounts/self/events")) {
            StringBuilder sb = new StringBuilder("{\"success\":true,\"data\":{\"events\":[");
            for (int i = 0; i < me.events.size(); i++) sb.append(i > 0 ? "," : "").append(jsonString(me.events.get(i)));
            me.events.clear();
            send(x, 200, "application/json", sb.append("]}}").toString());
        } else if (path.equals("/4.0/rest/index/changes")) {
            changes(x, me, query);
        } else if (path.equals("/4.0/rest/index/group/custom")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<String> excluded = java.util.Arrays.asList(query.getOrDefault("exclude_storage_provider_ids", "").split(","));
            StringBuilder sb = new StringBuilder("<items>");
            for (Item i : items)
                if (owned(me, i) && !i.deleted && !"folder".equals(i.type) && matches(i, q)
                        && !excluded.contains(String.valueOf(i.storageProviderId)))
                    sb.append("<item id=\"").append(i.id).append("\" name=\"").append(esc(i.name)).append("\" source_url=\"")
                            .append(esc(i.sourceUrl)).append("\" thumbnail_url=\"").append(esc(i.thumbnailUrl)).append("\" type=\"")
                            .append(esc(i.mimeType)).append("\" sorting_time=\"").append(timestamp(i.sortingTime))
                            .append("\" storage_provider_id=\"").append(i.storageProviderId).append("\"/>");
            xml(x, 200, sb.append("</items>").toString());
        } else if ((m = FILE.matcher(path)).matches()) {
            Item item = null;
            for (Item i : items) if (i.id == Long.parseLong(m.group(1)) && owned(me, i) && !i.deleted) item = i;
            if (item == null) {
                send(x, 404, "application/json", "{\"success\":false}");
            } else if (method.equals("PUT")) {
                item.tagsJson = body;
                send(x, 200, "application/json", "{\"success\":true}");
            } else {
                String provider = "";
                for (StorageProvider p : me.providers) if (p.id == item.storageProviderId) provider = p.friendlyName;
                send(x, 200, "application/json", "{\"success\":true,\"data\":{\"name\":" + jsonString(item.name)
                        + ",\"description\":" + jsonString(item.description) + ",\"timeTaken\":" + jsonString(timestamp(item.sortingTime))
                        + ",\"storageProvider\":{\"friendlyName\":" + jsonString(provider) + "}"
                        + (item.tagsJson == null ? "" : ",\"tags\":" + com.google.gson.JsonParser.parseString(item.tagsJson).getAsJsonObject().get("tags"))
                        + "}}");
            }
        } else {
            error(x, 404, NOT_FOUND, "No such endpoint: " + method + " " + fullPath);
        }
    }

    /** New account (with a password), or the check whether an e-mail is free (without one). */
    private void postAccount(HttpExchange x, Element e) throws IOException {
        String email = e.getAttribute("email");
        if (email.isEmpty()) {
            error(x, 400, INVALID_ARGUMENTS, "Invalid arguments");
        } else if (findAccount(email) != null) {
            error(x, 409, ACCOUNT_EXISTS, "An account with this e-mail already exists");
        } else if (!e.hasAttribute("password")) {
            xml(x, 200, "<account email=\"" + esc(email) + "\"/>");
        } else if (e.getAttribute("password").isEmpty()) {
            error(x, 400, INVALID_ARGUMENTS, "A password is required");
        } else {
            Account a = addAccount(email, e.getAttribute("password"));
            a.locale = e.getAttribute("locale");
            a.emailOptIn = "1".equals(e.getAttribute("email_opt_in"));
            x.getResponseHeaders().add("Set-Cookie", newSession(a));
            xml(x, 200, accountXml(a));
        }
    }

    /** OAuth sign-in (or sign-up with create_account="1"); the first non-signature token names the identity. */
    private void oauthSession(HttpExchange x, String provider, Element session) throws IOException {
        String identity = session.hasAttribute("callbackHref") ? session.getAttribute("callbackHref") : null;
        NodeList tokens = session.getElementsByTagName("access_token");
        for (int i = 0; i < tokens.getLength() && identity == null; i++) {
            Element t = (Element) tokens.item(i);
            if (!"signed_data".equals(t.getAttribute("name"))) identity = t.getAttribute("value");
        }
        Account found = null;
        for (Account a : accounts.values())
            if (provider.equals(a.oauthClass) && a.oauthIdentifier != null && a.oauthIdentifier.equals(identity)) found = a;
        if (identity == null || identity.isEmpty()) {
            error(x, 400, INVALID_ARGUMENTS, "Invalid arguments");
        } else if ("1".equals(session.getAttribute("create_account"))) {
            if (found != null) {
                error(x, 409, ACCOUNT_EXISTS, "An account for these credentials already exists");
                return;
            }
            Account a = addAccount(null, null);
            a.email = provider + a.id + "@" + provider + ".example"; // the address the provider reports
            a.oauthClass = provider;
            a.oauthIdentifier = identity;
            a.locale = session.getAttribute("locale");
            a.emailOptIn = "1".equals(session.getAttribute("email_opt_in"));
            x.getResponseHeaders().add("Set-Cookie", newSession(a));
            xml(x, 200, accountXml(a));
        } else if (found == null) {
            error(x, 404, ACCOUNT_MISSING_CREDENTIALS, "No account for these credentials");
        } else {
            sendSession(x, found, "<access_tokens><access_token name=\"refresh_token\" value=\"" + esc(identity) + "\"/></access_tokens>");
        }
    }

    private void sendSession(HttpExchange x, Account a, String extra) throws IOException {
        StringBuilder sb = new StringBuilder("<session id=\"" + a.id + "\"><expirableFeatures>");
        for (Map.Entry<Integer, Long> f : a.expirableFeatures.entrySet())
            sb.append("<expirableFeature serviceLevelBit=\"").append(f.getKey()).append("\" expirationSeconds=\"")
                    .append(f.getValue() == null ? "" : f.getValue()).append("\"/>");
        x.getResponseHeaders().add("Set-Cookie", newSession(a));
        xml(x, 200, sb.append("</expirableFeatures>").append(extra).append("</session>").toString());
    }

    private void changes(HttpExchange x, Account me, Map<String, String> query) throws IOException {
        long after = Long.parseLong(query.getOrDefault("cursor_updated", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        List<Item> page = new ArrayList<>();
        boolean omitDeletions = "1".equals(query.get("omit_deletions"));
        for (Item i : items) if (owned(me, i) && i.updated > after && !(i.deleted && omitDeletions)) page.add(i);
        page.sort((a, b) -> Long.compare(a.updated, b.updated));
        boolean more = page.size() > limit;
        if (more) page = page.subList(0, limit);
        StringBuilder sb = new StringBuilder("<items>");
        long cursorUpdated = after, cursorId = 0;
        for (Item i : page) {
            if (i.deleted) {
                sb.append("<deleted_item id=\"").append(i.id).append("\" updated=\"").append(i.updated).append("\" type=\"")
                        .append(i.type).append("\" storage_provider_id=\"").append(i.storageProviderId).append("\"/>");
                cursorUpdated = i.updated;
                cursorId = i.id;
                continue;
            }
            sb.append('<').append(i.type).append(" id=\"").append(i.id).append("\" updated=\"").append(i.updated)
                    .append("\" name=\"").append(esc(i.name)).append("\" storage_provider_id=\"").append(i.storageProviderId).append('"');
            if (i.parentId != null) sb.append(" parent_id=\"").append(i.parentId).append('"');
            if (i.latitude != null) sb.append(" latitude=\"").append(i.latitude).append("\" longitude=\"").append(i.longitude).append('"');
            if (!"folder".equals(i.type))
                sb.append(" sorting_time=\"").append(timestamp(i.sortingTime)).append("\" recent=\"").append(timestamp(i.sortingTime))
                        .append("\" mime_type=\"").append(esc(i.mimeType)).append("\" source_url=\"").append(esc(i.sourceUrl))
                        .append("\" thumbnail_url=\"").append(esc(i.thumbnailUrl)).append('"');
            sb.append("/>");
            cursorUpdated = i.updated;
            cursorId = i.id;
        }
        sb.append("<cursor id=\"").append(cursorId).append("\" updated=\"").append(cursorUpdated)
                .append("\" is_more=\"").append(more ? 1 : 0).append("\"/></items>");
        x.getResponseHeaders().add("Last-Modified", String.valueOf(cursorUpdated));
        xml(x, 200, sb.toString());
    }

    /**
     * A search query matches an item when each of its words ("#" before a tag is dropped) is in
     * the item's name, its tags, its city, or its year or month name (English, UTC) as taken.
     */
    private static boolean matches(Item i, String q) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy MMMM", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = String.join(" ", java.util.Objects.toString(i.name, ""), java.util.Objects.toString(i.tagsJson, ""),
                java.util.Objects.toString(i.city, ""), date.format(i.sortingTime)).toLowerCase(Locale.ROOT);
        for (String word : q.replace("#", " ").trim().split("\\s+"))
            if (!text.contains(word)) return false;
        return !q.trim().isEmpty();
    }

    private boolean owned(Account me, Item item) {
        for (StorageProvider p : me.providers) if (p.id == item.storageProviderId) return true;
        return false;
    }

    private String providerXml(StorageProvider p, Account owner) {
        StringBuilder sb = new StringBuilder("<storage_provider id=\"" + p.id + "\" class=\"" + esc(p.className)
                + "\" friendly_name=\"" + esc(p.friendlyName) + "\" href=\"" + esc(getBaseUrl() + "/4.0/rest/accounts/self/storageProviders/" + p.id)
                + "\" account_holder=\"" + esc(p.accountHolder != null ? p.accountHolder : owner.email) + "\""
                + attr("permanent_status", p.permanentStatus) + attr("has_sdcard_reader", p.hasSdCardReader ? "true" : null) + " cleared=\"0\">");
        if (DEVICE_CLASS.equals(p.className))
            sb.append("<storage_provider_session expiry=\"").append(System.currentTimeMillis() / 1000 + 86400)
                    .append("\"><scheme>http</scheme><host>").append(esc(deviceHost)).append("</host><port>").append(devicePort)
                    .append("</port><refresh_token>").append("token-").append(p.id).append("</refresh_token></storage_provider_session>");
        return sb.append("</storage_provider>").toString();
    }

    private static String accountXml(Account a) {
        return "<account id=\"" + a.id + "\"" + attr("email", a.email) + attr("locale", a.locale) + attr("first_name", a.firstName)
                + attr("last_name", a.lastName) + " email_opt_in=\"" + (a.emailOptIn ? 1 : 0) + "\"" + attr("oauth_class", a.oauthClass)
                + attr("oauth_identifier", a.oauthIdentifier) + "/>";
    }

    private String newSession(Account a) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, a);
        return SESSION_COOKIE + "=" + id + "; Path=/";
    }

    private Account sessionAccount(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String pair : header.split(";")) {
                String[] nv = pair.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(SESSION_COOKIE) && sessions.containsKey(nv[1])) return sessions.get(nv[1]);
            }
        return null;
    }

    private static Element root(String body) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return d.getDocumentElement();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] nv = pair.split("=", 2);
                map.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    private static void error(HttpExchange x, int status, int code, String message) throws IOException {
        xml(x, status, "<error code=\"" + code + "\" message=\"" + esc(message) + "\" details=\"\"/>");
    }

    private static void xml(HttpExchange x, int status, String xml) throws IOException {
        send(x, status, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void send(HttpExchange x, int status, String type, String text) throws IOException {
        send(x, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + esc(value) + "\"";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
