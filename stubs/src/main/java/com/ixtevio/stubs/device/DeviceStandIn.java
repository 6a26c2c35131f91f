/*
 * Stand-in for the local media device, which cannot be had: its HTTP API on loopback
 * (ready/serial, config, Wi-Fi, network status, files, search, upload, eject, HDMI slideshow, SD card
 * copy, delete, rename, reboot) over a folder of files, its answers to the app's SSDP M-SEARCH, and
 * its RFCOMM setup protocol over a given link.
 * The start and the tests run it; pointAppHere() sets the system properties the app reads for the
 * device's port, its access-point address and the SSDP group.
 */
package com.ixtevio.stubs.device;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The media device: a server on 127.0.0.1 (port 42080, or a free one when that is taken) over a
 * folder whose top-level folders are its drives (a name starting with "." is the SD card). File ids
 * are standard Base64 of "drive:path/in/drive" (the form the app's rename request and
 * ThumbnailManager.decodeUrl use), with "/" written as "%2F" so an id stays one URL segment.
 * Uploads land in drive/backed_up_device_name/backup_date/ of the drive named by custom_upload_dir
 * ("/media/drive"). Requests carrying ?token= are refused (401) unless the token equals
 * {@link #token}, when it is set. The public fields are the device's state, for the tests.
 */
public class DeviceStandIn {

    public static final String PORT_PROPERTY = "kwilt.device.port";
    public static final String AP_PROPERTY = "kwilt.device.ap";
    public static final String SSDP_HOST_PROPERTY = "kwilt.ssdp.host";
    public static final String SSDP_PORT_PROPERTY = "kwilt.ssdp.port";
    public static final int DEFAULT_PORT = 42080;
    public static final String HOST = "127.0.0.1";
    /** The access point's own address, reported while the device is not on a Wi-Fi network. */
    public static final String AP_IP = "192.168.25.1";
    private static final String API = "/api/2.0/rest/";
    private static final List<String> SEARCH_TARGETS = Arrays.asList("urn:kwilt-com:device:NetworkDevice:1",
            "urn:netgear-com:device:NetworkDevice:1", "ssdp:all", "upnp:rootdevice");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public volatile String friendlyName = "Media Device";
    /** Null until set up through config/prefs/Setup (then has_admin is true). */
    public volatile String adminPassword;
    public volatile String productKey = "SBX1-2026-0000-0001";
    public volatile String brand = "kwilt", type = "M", model = "MC1";
    /** Plugged into the network by cable: needs no Wi-Fi. */
    public volatile boolean ethernet = true;
    public volatile String apSsid = "Kwilt";
    /**
     * Seen by the phone's SSDP searches while on no network (no cable, no Wi-Fi joined), as from the
     * phone on its access point; false: only once it is on a network.
     */
    public volatile boolean seenOffNetwork = true;
    /** The Wi-Fi scan list: SSID to password (null for an open network). */
    public final Map<String, String> wifiNetworks = new ConcurrentHashMap<>(Map.of("HomeNetwork", "secret123", "Office", "office-pass"));
    /** The Wi-Fi chosen through a kwiltWifi POST. */
    public volatile String wifiSsid, wifiPassword;
    /** The refresh token the cloud hands out for this device; null accepts any token. */
    public volatile String token;
    /** Drives ejected through upload/targets (by folder name); left out of listings. */
    public final Set<String> ejected = ConcurrentHashMap.newKeySet();
    public volatile boolean slideshowRunning;
    /** File ids of the last slideshow start. */
    public final List<String> slideshowFiles = new CopyOnWriteArrayList<>();
    public volatile int reboots;
    /** Uploaded thumbnails, by "drive:path" of the file they were sent for. */
    public final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();
    /** File uploads the device still takes before it holds the next ones back; -1: no limit. */
    private int uploadsLeft = -1;
    /** File uploads held back now. */
    private int held;
    /** Status requests an SD card copy takes to finish (its progress rises evenly with each). */
    public volatile int copySteps = 1;

    private final File folder;
    private final Map<String, JsonArray> jobs = new HashMap<>();
    /** Running SD card copies by copy id: the {source, target} pairs left and the status requests so far. */
    private final Map<String, List<File[]>> copies = new HashMap<>();
    private final Map<String, Integer> copyPolls = new HashMap<>();
    private int nextJob = 1;
    private boolean joinReported;
    private HttpServer server;
    private ExecutorService executor;
    private DatagramSocket ssdp;

    /** Over a new temporary folder holding a drive with Photos (two images and a document) and an SD card. */
    public DeviceStandIn() throws IOException {
        this(defaultFolder());
    }

    /** Over the given folder, as it is. */
    public DeviceStandIn(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address the SSDP answers come from, where the HTTP API listens. */
    public String getHost() {
        return HOST;
    }

    /** True when the password is the admin password, or none is set yet (the cloud's bind check). */
    public boolean checkAdminPassword(String password) {
        return adminPassword == null || adminPassword.equals(password);
    }

    /** Serves HTTP on 127.0.0.1 (42080 or a free port) and SSDP on a free port of 127.0.0.2 (or 127.0.0.1). */
    public DeviceStandIn start() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress(HOST, DEFAULT_PORT), 0);
        } catch (BindException e) {
            server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                x.close();
            }
        });
        server.start();
        // A listener apart from 127.0.0.1 lets the app bind the SSDP port itself (findNetgearStreamers)
        // and still receive the answer sent to 127.0.0.1.
        try {
            ssdp = ssdpSocket("127.0.0.2");
        } catch (IOException e) {
            ssdp = ssdpSocket(HOST);
        }
        executor.execute(this::answerSearches);
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (ssdp != null) ssdp.close();
        if (executor != null) executor.shutdownNow();
    }

    /** Points the app's device port, access-point address and SSDP group at this stand-in. */
    public void pointAppHere() {
        System.setProperty(PORT_PROPERTY, String.valueOf(getPort()));
        System.setProperty(AP_PROPERTY, HOST);
        System.setProperty(SSDP_HOST_PROPERTY, ssdp.getLocalAddress().getHostAddress());
        System.setProperty(SSDP_PORT_PROPERTY, String.valueOf(ssdp.getLocalPort()));
    }

    /** The id of the file at "path/in/drive" ("" for the drive itself). */
    public static String idOf(String drive, String path) {
        return Base64.getEncoder().encodeToString((drive + ":" + path).getBytes(StandardCharsets.UTF_8)).replace("/", "%2F");
    }

    /** The file an id (as sent in a URL, a body or a rename request) names. */
    public File fileOf(String id) {
        String s = new String(Base64.getMimeDecoder().decode(unescape(id).replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
        int colon = s.indexOf(':');
        return new File(new File(folder, s.substring(0, colon)), s.substring(colon + 1));
    }

    // ---- SSDP ----

    private static DatagramSocket ssdpSocket(String address) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(address, 0));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
                if (!text.startsWith("M-SEARCH") || !st.find() || !SEARCH_TARGETS.contains(st.group(1))) continue;
                if (!seenOffNetwork && !onNetwork()) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + HOST + ":" + getPort() + API + "kwiltReady\r\n"
                        + "SERVER: Linux UPnP/1.0 MediaDevice/1.0\r\nST: " + st.group(1) + "\r\n"
                        + "USN: uuid:" + productKey + "::" + st.group(1) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(HOST, 0))) {
                    out.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one answer lost
            }
        }
    }

    // ---- RFCOMM ----

    /**
     * Serves the app's RFCOMM setup protocol on a link (e.g. the streams of a Robolectric Bluetooth
     * socket): packets 0xFF, three fields (0xFE, int length, bytes: class name, request id, JSON
     * body), 0xFD; each request is answered with the same id.
     */
    public void serveRfcomm(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try (DataInputStream input = new DataInputStream(in); DataOutputStream output = new DataOutputStream(out)) {
                while (true) {
                    while (input.readByte() != -1) {
                        // skip to the packet start
                    }
                    String request = new String(field(input), StandardCharsets.UTF_8);
                    byte[] id = field(input);
                    JsonObject body = parse(field(input));
                    input.readByte();
                    String[] answer = rfcommAnswer(request.substring(request.lastIndexOf('.') + 1), body);
                    output.writeByte(-1);
                    for (byte[] f : new byte[][]{answer[0].getBytes(StandardCharsets.UTF_8), id, answer[1].getBytes(StandardCharsets.UTF_8)}) {
                        output.writeByte(-2);
                        output.writeInt(f.length);
                        output.write(f);
                    }
                    output.writeByte(-3);
                    output.flush();
                }
            } catch (IOException e) {
                // the link closed
            }
        }, "device-stand-in-rfcomm");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] field(DataInputStream input) throws IOException {
        input.readByte();
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        return data;
    }

    /** The answer's class name and JSON body, as the HTTP API would give them. */
    private synchronized String[] rfcommAnswer(String request, JsonObject body) {
        String domain = "com.ixtevio.kwiltkit.domain.";
        switch (request) {
            case "Ping":
                return new String[]{domain + "bluetooth.Pong", GSON.toJson(body)};
            case "GetRfCommProtocolVersion":
                return new String[]{domain + "bluetooth.GetRfCommProtocolVersionResponse", "{\"protocolVersion\":1}"};
            case "GetShoeboxWifiRequest":
                return new String[]{domain + "ShoeboxWifiResponse", GSON.toJson(wifi())};
            case "ShoeboxWifiPostBody":
                return new String[]{Boolean.class.getName(), String.valueOf(chooseWifi(body))};
            case "GetShoeboxConfigRequest":
                return new String[]{domain + "ShoeboxConfigGetResponse", GSON.toJson(config())};
            case "GetNetworkStatusRequest":
                return new String[]{domain + "GetNetworkStatusResponse", GSON.toJson(success(networkStatus()))};
            default:
                return new String[]{domain + "Error", "{\"message\":\"Unknown request " + request + "\"}"};
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        String method = x.getRequestMethod();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        if (!path.startsWith(API)) {
            fail(x, 404);
            return;
        }
        path = path.substring(API.length());
        if (path.equals("kwiltReady")) {
            send(x, 200, "application/xml", ("<kwiltReady productKey=\"" + esc(productKey) + "\" brand=\"" + esc(brand)
                    + "\" type=\"" + esc(type) + "\" model=\"" + esc(model) + "\" friendly_name=\"" + esc(friendlyName)
                    + "\"/>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("server/config")) {
            json(x, 200, config());
        } else if (path.equals("server/config/prefs/Setup") && method.equals("PUT")) {
            JsonObject b = parse(body);
            String password = string(b, "admin_password");
            if (adminPassword != null && !adminPassword.equals(password)) {
                fail(x, 403);
                return;
            }
            adminPassword = password;
            if (string(b, "friendly_name") != null && !string(b, "friendly_name").isEmpty()) friendlyName = string(b, "friendly_name");
            json(x, 200, success(true));
        } else if (path.equals("kwiltWifi") && method.equals("POST")) {
            boolean chosen = chooseWifi(parse(body));
            json(x, chosen ? 200 : 400, success(chosen));
        } else if (path.equals("kwiltWifi")) {
            json(x, 200, wifi());
        } else if (path.equals("kwiltNetworkStatus")) {
            json(x, 200, success(networkStatus()));
        } else if (token != null && !token.equals(query.get("token"))) {
            fail(x, 401);
        } else if (path.equals("files")) {
            JsonArray children = new JsonArray();
            String driveType = query.get("drivetype");
            for (File drive : drives()) {
                boolean sd = drive.getName().startsWith(".");
                if (driveType == null || sd == driveType.toLowerCase().startsWith("sd")) children.add(entry(drive));
            }
            json(x, 200, success(listing(children)));
        } else if (path.startsWith("files/")) {
            String rest = path.substring("files/".length());
            int slash = rest.lastIndexOf('/');
            File file = fileOf(slash < 0 ? rest : rest.substring(0, slash));
            String action = slash < 0 ? "" : rest.substring(slash + 1);
            if (!file.exists()) {
                fail(x, 404);
            } else if (action.isEmpty()) {
                JsonArray children = new JsonArray();
                for (File child : visible(file)) children.add(entry(child));
                json(x, 200, success(listing(children)));
            } else if (action.equals("src")) {
                send(x, 200, mime(file.getName()), Files.readAllBytes(file.toPath()));
            } else if (action.equals("webview")) {
                byte[] thumbnail = thumbnails.get(key(file));
                if (thumbnail != null) send(x, 200, "image/jpeg", thumbnail);
                else if (kind(file).equals("image")) send(x, 200, mime(file.getName()), Files.readAllBytes(file.toPath()));
                else fail(x, 404);
            } else if (action.equals("info")) {
                JsonArray info = new JsonArray();
                info.add(info(file));
                json(x, 200, info);
            } else {
                fail(x, 404);
            }
        } else if (path.equals("search")) {
            List<File> found = new ArrayList<>();
            for (File drive : drives()) collect(drive, query.get("type"), found);
            found.sort(Comparator.comparingLong(File::lastModified).reversed());
            int from = query.get("next") == null ? 0 : Integer.parseInt(query.get("next"));
            int limit = query.get("limit") == null ? found.size() : Integer.parseInt(query.get("limit"));
            JsonArray children = new JsonArray();
            for (File f : found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size()))) children.add(entry(f));
            JsonObject data = new JsonObject();
            data.addProperty("nbFilteredAssets", String.valueOf(found.size()));
            if (from + limit < found.size()) data.addProperty("next", String.valueOf(from + limit));
            data.add("children", children);
            json(x, 200, success(data));
        } else if (path.equals("upload/targets") && method.equals("POST")) {
            File drive = driveOf(string(parse(body), "custom_upload_dir"));
            if (drive == null) {
                fail(x, 404);
                return;
            }
            ejected.add(drive.getName());
            json(x, 200, success(true));
        } else if (path.equals("upload/targets")) {
            JsonArray devices = new JsonArray();
            for (File drive : drives()) devices.add(target(drive));
            json(x, 200, success(devices));
        } else if (path.equals("upload/files/src") || path.equals("upload/files/webview")) {
            upload(x, path.endsWith("webview"), driveOf(query.get("custom_upload_dir")), body);
        } else if (path.equals("hdmi/slideshow/kwilt") && method.equals("POST")) {
            JsonObject b = parse(body);
            slideshowRunning = "start".equals(string(b, "action"));
            if (slideshowRunning) {
                slideshowFiles.clear();
                for (JsonElement id : array(b, "file_ids")) slideshowFiles.add(string(id.getAsJsonObject(), "id"));
            }
            json(x, 200, success(true));
        } else if (path.equals("download/files/list") && method.equals("POST")) {
            copy(x, parse(body));
        } else if (path.equals("download/files/stat") || path.equals("delete/files/stat")) {
            JsonArray errors = jobs.get(query.get(path.startsWith("download") ? "copyid" : "deleteid"));
            if (errors == null) {
                fail(x, 404);
            } else if (method.equals("DELETE")) {
                jobs.remove(query.get("copyid"));
                copies.remove(query.get("copyid"));
                json(x, 200, success(true));
            } else {
                String id = query.get("copyid");
                int polls = copies.containsKey(id) ? copyPolls.merge(id, 1, Integer::sum) : copySteps;
                boolean complete = polls >= copySteps;
                if (complete && copies.containsKey(id)) {
                    for (File[] pair : copies.remove(id)) Files.copy(pair[0].toPath(), pair[1].toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                float percent = 100f * Math.min(polls, copySteps) / copySteps;
                JsonObject data = new JsonObject();
                data.addProperty("total_items", 1);
                data.addProperty("current_processing", 1);
                data.addProperty("exists", true);
                data.addProperty("percent_current_item", percent);
                data.addProperty("percent_total", percent);
                data.addProperty("complete", complete);
                data.add("errors", errors);
                json(x, 200, success(data));
            }
        } else if (path.equals("delete/files/list") && method.equals("POST")) {
            JsonArray errors = new JsonArray();
            for (JsonElement e : array(parse(body), "file_ids")) {
                String id = string(e.getAsJsonObject(), "id");
                File file = fileOf(id);
                if (!file.exists()) {
                    errors.add(id);
                    continue;
                }
                try (var walk = Files.walk(file.toPath())) {
                    walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
                thumbnails.remove(key(file));
            }
            JsonObject data = job("deleteid", errors);
            data.addProperty("complete", true);
            json(x, 200, success(data));
        } else if (path.equals("rename/file/list") && method.equals("POST")) {
            boolean renamed = true;
            for (JsonElement e : array(parse(body), "file_ids")) {
                File to = fileOf(string(e.getAsJsonObject(), "dst"));
                renamed &= !to.exists() && fileOf(string(e.getAsJsonObject(), "src")).renameTo(to);
            }
            json(x, renamed ? 200 : 409, success(renamed));
        } else if (path.equals("system/commands/device") && method.equals("POST")) {
            if ("true".equals(string(parse(body), "reboot"))) reboots++;
            json(x, 200, success(true));
        } else {
            fail(x, 404);
        }
    }

    /** Takes n more file uploads, then holds the next ones back until called again; -1 lifts the limit (a test stops a transfer halfway). */
    public synchronized void allowUploads(int n) {
        uploadsLeft = n;
        notifyAll();
    }

    /** Whether a file upload is held back, its file received. */
    public synchronized boolean holdsUpload() {
        return held > 0;
    }

    /** Multipart upload: the file goes to drive/backed_up_device_name/backup_date/; a thumbnail is kept by that path. */
    private void upload(HttpExchange x, boolean thumbnail, File drive, byte[] body) throws IOException {
        Map<String, Part> parts = multipart(x.getRequestHeaders().getFirst("Content-Type"), body);
        Part file = parts.get("file");
        if (drive == null || file == null || file.filename == null) {
            fail(x, 400);
            return;
        }
        File dir = drive;
        for (String level : new String[]{"backed_up_device_name", "backup_date"}) {
            if (parts.get(level) != null) dir = new File(dir, new String(parts.get(level).content, StandardCharsets.UTF_8));
        }
        File target = new File(dir, new File(file.filename).getName());
        held++;
        try {
            while (!thumbnail && uploadsLeft == 0) wait();
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        } finally {
            held--;
        }
        if (!thumbnail && uploadsLeft > 0) uploadsLeft--;
        if (thumbnail) {
            thumbnails.put(key(target), file.content);
        } else {
            dir.mkdirs();
            Files.write(target.toPath(), file.content);
            Part created = parts.get("creation_time");
            if (created != null) target.setLastModified(Long.parseLong(new String(created.content, StandardCharsets.UTF_8).trim()) * 1000);
        }
        json(x, 200, success(true));
    }

    /**
     * SD card copy into drive/backup_target/backup_folder/: started here, done at the copySteps-th
     * status request; a cancel (DELETE of the status) before then copies nothing.
     */
    private void copy(HttpExchange x, JsonObject b) throws IOException {
        File drive = driveOf(string(b, "custom_upload_dir"));
        if (drive == null) {
            fail(x, 404);
            return;
        }
        File dir = new File(drive, Objects.toString(string(b, "backup_target"), ""));
        if (string(b, "backup_folder") != null) dir = new File(dir, string(b, "backup_folder"));
        dir.mkdirs();
        JsonArray errors = new JsonArray();
        List<File[]> work = new ArrayList<>();
        for (JsonElement e : array(b, "file_ids")) {
            File source = fileOf(string(e.getAsJsonObject(), "id"));
            if (source.isFile()) work.add(new File[]{source, new File(dir, source.getName())});
            else errors.add(string(e.getAsJsonObject(), "id"));
        }
        JsonObject data = job("copyid", errors);
        copies.put(data.get("copyid").getAsString(), work);
        data.addProperty("complete", false);
        json(x, 200, success(data));
    }

    private JsonObject config() {
        JsonObject config = new JsonObject();
        config.addProperty("has_admin", adminPassword != null);
        config.addProperty("friendly_name", friendlyName);
        JsonObject o = success(true);
        o.add("configuration", config);
        return o;
    }

    private JsonObject wifi() {
        JsonObject data = new JsonObject();
        data.addProperty("needs_wifi", !ethernet && !joined());
        data.addProperty("has_password", wifiPassword != null && !wifiPassword.isEmpty());
        data.add("wifi_list", GSON.toJsonTree(new ArrayList<>(new TreeSet<>(wifiNetworks.keySet()))));
        return success(data);
    }

    /** Keeps the Wi-Fi of a {"ssid","password"} body; false without an SSID. */
    private boolean chooseWifi(JsonObject body) {
        if (string(body, "ssid") == null || string(body, "ssid").isEmpty()) return false;
        wifiSsid = string(body, "ssid");
        wifiPassword = string(body, "password");
        joinReported = false;
        return true;
    }

    private JsonObject job(String idName, JsonArray errors) {
        String id = idName.replace("id", "") + "-" + nextJob++;
        jobs.put(id, errors);
        JsonObject data = new JsonObject();
        data.addProperty(idName, id);
        data.add("errors", errors);
        return data;
    }

    /** On a network: by cable, or joined to the Wi-Fi it was given. */
    public boolean onNetwork() {
        return ethernet || joined();
    }

    private boolean joined() {
        return wifiSsid != null && (!wifiNetworks.containsKey(wifiSsid)
                || Objects.equals(Objects.toString(wifiNetworks.get(wifiSsid), ""), Objects.toString(wifiPassword, "")));
    }

    /** Ethernet and Wi-Fi; a Wi-Fi join with a wrong password shows MANAGED once, then MASTER (failed). */
    private JsonObject networkStatus() {
        JsonObject eth = new JsonObject();
        eth.addProperty("mac", "02:00:00:00:00:01");
        eth.addProperty("ip_addr", ethernet ? HOST : null);
        eth.addProperty("netmask", ethernet ? "255.0.0.0" : null);
        eth.addProperty("running", ethernet);
        boolean managed = joined() || wifiSsid != null && !joinReported;
        joinReported |= wifiSsid != null;
        JsonObject link = new JsonObject();
        link.addProperty("mode", managed ? "MANAGED" : "MASTER");
        link.addProperty("ssid", managed ? wifiSsid : apSsid);
        JsonObject wifi = new JsonObject();
        wifi.addProperty("mac", "02:00:00:00:00:02");
        wifi.addProperty("ip_addr", joined() ? HOST : AP_IP);
        wifi.addProperty("netmask", joined() ? "255.0.0.0" : "255.255.255.0");
        wifi.addProperty("running", true);
        wifi.add("link", link);
        JsonObject data = new JsonObject();
        data.add("ethernet", eth);
        data.add("wifi", wifi);
        return data;
    }

    // ---- the folder ----

    private List<File> drives() {
        List<File> drives = new ArrayList<>();
        File[] all = folder.listFiles(File::isDirectory);
        if (all != null) for (File d : all) if (!ejected.contains(d.getName())) drives.add(d);
        // Drives before the SD card: the app takes the first target as the default upload drive.
        drives.sort(Comparator.comparing((File d) -> d.getName().startsWith(".")).thenComparing(File::getName));
        return drives;
    }

    /** Children without hidden (dot) files, folders first, by name. */
    private static List<File> visible(File dir) {
        List<File> out = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) if (!f.getName().startsWith(".")) out.add(f);
        out.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        return out;
    }

    private static void collect(File dir, String type, List<File> out) {
        for (File f : visible(dir)) {
            if (f.isDirectory()) collect(f, type, out);
            else if (type == null || kind(f).equals(type)) out.add(f);
        }
    }

    /** The drive a custom_upload_dir ("/media/Drive", or the drive's name) names, or null. */
    private File driveOf(String uploadDir) {
        if (uploadDir == null) return null;
        String name = unescape(uploadDir).replaceAll("/+$", "");
        File drive = new File(folder, name.substring(name.lastIndexOf('/') + 1));
        return drive.isDirectory() && !ejected.contains(drive.getName()) ? drive : null;
    }

    /** "drive:path/in/drive" of a file below the folder. */
    private String key(File file) {
        String rel = folder.toPath().relativize(file.toPath()).normalize().toString().replace(File.separatorChar, '/');
        int slash = rel.indexOf('/');
        return slash < 0 ? rel + ":" : rel.substring(0, slash) + ":" + rel.substring(slash + 1);
    }

    private JsonObject entry(File file) {
        String key = key(file);
        int colon = key.indexOf(':');
        boolean drive = colon == key.length() - 1;
        JsonObject o = new JsonObject();
        o.addProperty("id", idOf(key.substring(0, colon), key.substring(colon + 1)));
        o.addProperty("name", file.getName());
        o.addProperty("type", drive ? "partition" : file.isDirectory() ? "folder" : kind(file));
        o.addProperty("mtime", file.lastModified());
        if (file.isFile()) o.addProperty("mimeType", mime(file.getName()));
        return o;
    }

    private static JsonObject listing(JsonArray children) {
        JsonObject data = new JsonObject();
        data.addProperty("nbFilteredAssets", children.size());
        data.addProperty("nextOffset", 0);
        data.add("children", children);
        return data;
    }

    private static JsonObject target(File drive) {
        String label = drive.getName().replaceFirst("^\\.", "");
        JsonObject partition = new JsonObject();
        partition.addProperty("mountpoint_basename", drive.getName());
        partition.addProperty("custom_upload_dir", "/media/" + drive.getName());
        partition.addProperty("filesystem_type", "vfat");
        partition.addProperty("filesystem_label", label);
        partition.addProperty("partition_label", label);
        partition.addProperty("bytes_total", drive.getTotalSpace());
        partition.addProperty("bytes_free", drive.getUsableSpace());
        JsonArray partitions = new JsonArray();
        partitions.add(partition);
        JsonObject device = new JsonObject();
        device.addProperty("vendor", "Generic");
        device.addProperty("product", drive.getName().startsWith(".") ? "SD Card" : "USB Drive");
        device.addProperty("bytes_total", drive.getTotalSpace());
        device.add("partitions", partitions);
        return device;
    }

    private static JsonObject info(File file) throws IOException {
        JsonObject o = new JsonObject();
        BufferedImage image = kind(file).equals("image") ? ImageIO.read(file) : null;
        if (image != null) o.addProperty("imageSize", image.getWidth() + "x" + image.getHeight());
        o.addProperty("timeTaken", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(file.lastModified())));
        o.addProperty("description", "");
        o.addProperty("folder", file.getParentFile().getName());
        return o;
    }

    private static String mime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime != null ? mime : "application/octet-stream";
    }

    /** image, video, audio or document, as ShoeboxFileData.Type names them. */
    private static String kind(File file) {
        String mime = mime(file.getName());
        for (String kind : new String[]{"image", "video", "audio"}) if (mime.startsWith(kind + "/")) return kind;
        return "document";
    }

    private static File defaultFolder() throws IOException {
        File root = Files.createTempDirectory("device-stand-in").toFile();
        File photos = new File(root, "Drive/Photos");
        File dcim = new File(root, ".SDCard/DCIM");
        photos.mkdirs();
        dcim.mkdirs();
        image(new File(photos, "Beach.jpg"), 0x3399ff, 0xffdd88);
        image(new File(photos, "Garden.jpg"), 0x33aa44, 0xcc3366);
        Files.writeString(new File(photos, "Notes.txt").toPath(), "Packing list: camera, charger, map.\n");
        image(new File(dcim, "IMG_0001.jpg"), 0xaa6633, 0xeeeeee);
        return root;
    }

    /** A small two-colour JPEG. */
    private static void image(File file, int top, int bottom) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int px = 0; px < 64; px++) image.setRGB(px, y, y < 30 ? top : bottom);
        ImageIO.write(image, "jpg", file);
    }

    // ---- wire helpers ----

    private static final class Part {
        final String filename;
        final byte[] content;

        Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }
    }

    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
                    Arrays.copyOfRange(data, headersEnd + 4, next)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Percent-decodes until no escape is left ("%252F" → "/"); "+" stays "+". */
    private static String unescape(String s) {
        String decoded = s;
        do {
            s = decoded;
            decoded = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } while (!decoded.equals(s));
        return decoded;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
        }
        return query;
    }

    private static JsonObject parse(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject success(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject o = success(true);
        o.add("data", data);
        return o;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void fail(HttpExchange x, int code) throws IOException {
        json(x, code, success(false));
    }

    private static void json(HttpExchange x, int code, JsonElement body) throws IOException {
        send(x, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }
}
