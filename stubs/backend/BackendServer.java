// Stand-in for the back end's HTTPS servers (what it answers: the class comment below).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the back end's HTTPS servers: the account hosts of app/logging/ServerHosts and the
 * metrics host of CampaignReporter, which stubs/backend/hosts maps to 127.0.0.1. It listens on
 * 127.0.0.1:443 with its own certificate (server.p12; the app trusts it through trust.p12) and
 * answers only the paths the app calls, from the requests and from the files of its folder:
 * provisioned-models.txt (one model a line), config.json (VER_x and CONFIG_x for x = C, CN, D, DN,
 * DDS; RESET), files/NAME/VARIANT.ext (single files the config hands out, such as the app-guard
 * screen image), campaigns.json (CAMPAIGNS, WORKTIMES), media/ID/ (the files and folders of
 * campaign ID's media package) and locations.json (LOCATION, the tree manager-location10.php hands
 * out and enrolment looks codes up in; a location's ACCOUNT_ID and ACCOUNT_KEY go with its
 * enrolment). Every request is kept, one JSON line each, in received/NAME.jsonl
 * (NAME is the _op, or manager-location10); uploaded metric files land in
 * received/metrics/SCID/. A number N in fail/NAME makes the next N requests of that NAME fail
 * with HTTP 503.
 */
public class BackendServer {

    public static final int PORT = 443;
    private static final String[] CONFIGS = {"C", "CN", "D", "DN", "DDS"};

    private final File dir;
    private final File received;
    private HttpsServer server;

    private BackendServer(File dir) {
        this.dir = dir;
        this.received = new File(dir, "received");
    }

    /** Serves the folder on 127.0.0.1:443. */
    public static BackendServer start(File dir) throws Exception {
        BackendServer backend = new BackendServer(dir);
        backend.received.mkdirs();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "stubs/backend/server.p12"))) {
            keys.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "backend".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        backend.server.createContext("/", backend::handle);
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        return backend;
    }

    /** Copies the example folder (stubs/backend/example) into dir. */
    public static void copyExample(File dir) throws IOException {
        Path from = new File("stubs/backend/example").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests kept under NAME, oldest first. */
    public List<JSONObject> received(String name) throws IOException, JSONException {
        List<JSONObject> list = new ArrayList<>();
        File file = new File(received, name + ".jsonl");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                list.add(new JSONObject(line));
            }
        }
        return list;
    }

    /** The requests kept under NAME once there are at least count of them (waits up to 20 s). */
    public List<JSONObject> await(String name, int count) throws Exception {
        List<JSONObject> list = received(name);
        for (int i = 0; i < 400 && list.size() < count; i++) {
            Thread.sleep(50);
            list = received(name);
        }
        return list;
    }

    // The clock of the machine the back end runs on.
    static long now() {
        return Instant.now().toEpochMilli();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String op = query.getOrDefault("_op", "");
            String name = path.equals("/vendor/api/manager-location10.php") ? "manager-location10" : op;
            boolean known = (path.equals("/acme/api/") && op.equals("get_provisioned"))
                    || (path.equals("/api/") && op.equals("conscampaignreport"))
                    || name.equals("manager-location10")
                    || (path.equals("/pelrevex/api/") && Arrays.asList("clientalert", "enrol", "getconfig",
                    "getcampaigns", "heartbeat", "status", "realtimelog", "uploadmetrics", "getmedia", "getfile").contains(op));
            if (!known) {
                reply(exchange, 404, "text/plain", "no such path".getBytes());
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            JSONObject request = null;
            if (text.startsWith("{")) {
                request = new JSONObject(text);
            }
            JSONObject record = new JSONObject();
            record.put("TIME", now());
            record.put("HOST", exchange.getRequestHeaders().getFirst("Host"));
            record.put("METHOD", exchange.getRequestMethod());
            record.put("PATH", exchange.getRequestURI().toString());
            if (request != null) {
                record.put("BODY", request);
            } else if (body.length > 0 && !op.equals("uploadmetrics")) {
                record.put("BODY", text);
            }
            if (failing(name)) {
                record.put("STATUS", 503);
                keep(name, record);
                reply(exchange, 503, "text/plain", ("failing on purpose (fail/" + name + ")").getBytes());
                return;
            }
            if (op.equals("getmedia") || op.equals("getfile")) {
                byte[] data = op.equals("getmedia") ? zipMedia(query.get("id")) : file(query.get("name"));
                record.put("STATUS", data == null ? 404 : 200);
                keep(name, record);
                if (data == null) {
                    reply(exchange, 404, "text/plain", "no such file".getBytes());
                } else {
                    reply(exchange, 200, op.equals("getmedia") ? "application/zip" : "application/octet-stream", data);
                }
                return;
            }
            if (op.equals("uploadmetrics")) {
                String scid = exchange.getRequestHeaders().getFirst("X-SCID");
                String file = exchange.getRequestHeaders().getFirst("X-File");
                record.put("X-SCID", scid);
                record.put("X-File", file);
                record.put("BYTES", body.length);
                request = new JSONObject().put("SCID", scid == null ? "" : scid);
                if (scid != null && file != null && file.matches("[\\w+\\-\\[\\]#][\\w.+\\-\\[\\]#]*") && scid.matches("[\\w+\\-\\[\\]#]+")) {
                    File to = new File(new File(new File(received, "metrics"), scid), file);
                    to.getParentFile().mkdirs();
                    Files.write(to.toPath(), body);
                }
            }
            JSONObject answer = answer(name, request == null ? new JSONObject() : request);
            record.put("STATUS", 200);
            record.put("ANSWER", answer);
            keep(name, record);
            reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void keep(String name, JSONObject record) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(received, name + ".jsonl"), true)) {
            out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    // Counts down fail/NAME; true while it was above 0.
    private synchronized boolean failing(String name) throws IOException {
        File file = new File(new File(dir, "fail"), name);
        if (!file.isFile()) {
            return false;
        }
        int left = Integer.parseInt(new String(Files.readAllBytes(file.toPath())).trim());
        if (left <= 0) {
            return false;
        }
        Files.write(file.toPath(), String.valueOf(left - 1).getBytes());
        return true;
    }

    private JSONObject readJson(String file) throws IOException, JSONException {
        File f = new File(dir, file);
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private JSONObject answer(String name, JSONObject request) throws Exception {
        JSONObject answer = new JSONObject();
        switch (name) {
            case "get_provisioned": {
                File list = new File(dir, "provisioned-models.txt");
                boolean ok = !request.optString("scid").isEmpty() && list.isFile();
                answer.put("SUCCESS", ok);
                if (ok) {
                    JSONArray models = new JSONArray();
                    for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            models.put(line.trim());
                        }
                    }
                    answer.put("MODELS", models);
                }
                return answer;
            }
            case "clientalert":
                // An alert names the device and the event; the e-mails are sent from here.
                answer.put("status", request.optString("WIFI").isEmpty() || request.optString("EventType").isEmpty() ? "error" : "ok");
                return answer;
            case "conscampaignreport": {
                JSONArray reports = request.optJSONArray("REPORTS");
                answer.put("status", reports == null ? "error" : "ok");
                return answer;
            }
            case "manager-location10":
                return locations(request);
            case "enrol":
                return enrol(request);
        }
        // pelrevex/api: every body names the device
        if (request.optString("SCID").isEmpty()) {
            return answer.put("status", "error").put("MESSAGE", "no SCID");
        }
        answer.put("status", "ok");
        switch (name) {
            case "getconfig": {
                JSONObject config = readJson("config.json");
                for (String x : CONFIGS) {
                    // a config goes out when the device holds another version of it
                    if (config != null && config.has("CONFIG_" + x) && config.optInt("VER_" + x) != request.optInt("VER_" + x, -1)) {
                        answer.put("VER_" + x, config.getInt("VER_" + x));
                        answer.put("CONFIG_" + x, config.getJSONObject("CONFIG_" + x));
                    }
                }
                if (config != null && config.optBoolean("RESET")) {
                    answer.put("RESET", true);
                }
                // files/NAME/VARIANT.ext is the file NAME in that variant; a new version has a new URL
                File[] names = new File(dir, "files").listFiles(File::isDirectory);
                if (names != null) {
                    JSONArray files = new JSONArray();
                    for (File named : names) {
                        for (File file : named.listFiles(File::isFile)) {
                            String variant = file.getName().replaceFirst("\\.[^.]*$", "");
                            files.put(new JSONObject().put("NAME", named.getName()).put("VARIANT", variant)
                                    .put("URL", "pelrevex/api/?_op=getfile&name=" + named.getName() + "/" + file.getName() + "&v=" + file.lastModified()));
                        }
                    }
                    answer.put("FILES", files);
                }
                return answer;
            }
            case "getcampaigns": {
                JSONObject campaigns = readJson("campaigns.json");
                JSONArray list = campaigns == null ? new JSONArray() : campaigns.optJSONArray("CAMPAIGNS");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject campaign = list.getJSONObject(i);
                    File media = new File(new File(dir, "media"), String.valueOf(campaign.optInt("CampaignID")));
                    // a campaign with a media folder gets its package from here, edited when a file changes
                    if (media.isDirectory() && !campaign.has("MediaServerURL")) {
                        campaign.put("MediaServerURL", "pelrevex/api/?_op=getmedia&id=" + campaign.getInt("CampaignID"));
                    }
                    if (media.isDirectory() && !campaign.has("LastEdit")) {
                        long edited = media.lastModified();
                        for (File file : media.listFiles()) {
                            edited = Math.max(edited, file.lastModified());
                        }
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        campaign.put("LastEdit", format.format(new Date(edited)));
                    }
                }
                answer.put("CAMPAIGNS", list == null ? new JSONArray() : list);
                answer.put("WORKTIMES", campaigns == null || !campaigns.has("WORKTIMES") ? new JSONArray() : campaigns.getJSONArray("WORKTIMES"));
                return answer;
            }
            case "status": {
                long time = now();
                answer.put("SERVERTIME", time);
                TimeZone zone = TimeZone.getTimeZone(request.optString("TIMEZONE", "UTC"));
                answer.put("TIMEZONEOFFSET", zone.getOffset(time) / 60000);
                return answer;
            }
            default:
                // heartbeat, realtimelog and uploadmetrics: kept, nothing to answer
                return answer;
        }
    }

    // The location tree of locations.json; UPDATE says whether it differs from the one sent.
    private JSONObject locations(JSONObject request) throws Exception {
        JSONObject tree = readJson("locations.json");
        if (tree == null) {
            return new JSONObject().put("STATUS", "ERROR");
        }
        JSONArray ours = tree.getJSONArray("LOCATION");
        JSONArray theirs = request.optJSONArray("LOCATION");
        Map<String, String> versions = new HashMap<>();
        for (int i = 0; theirs != null && i < theirs.length(); i++) {
            versions.put(theirs.getJSONObject(i).optString("ID"), theirs.getJSONObject(i).optString("VER"));
        }
        boolean same = theirs != null && theirs.length() == ours.length();
        for (int i = 0; same && i < ours.length(); i++) {
            same = ours.getJSONObject(i).optString("VER").equals(versions.get(ours.getJSONObject(i).optString("ID")));
        }
        JSONObject answer = new JSONObject().put("STATUS", "OK").put("UPDATE", same ? 0 : 1);
        if (!same) {
            answer.put("LOCATION", ours);
        }
        return answer;
    }

    // The fixture whose CODE is the e-code, or whose CODE with two check characters over its
    // location's ACCOUNT_KEY is a 12-character e-code (the enrolment QR's and the scanner's form), and
    // its display of ID eposition (else the first one not taken by another device), from
    // locations.json. Assignments are kept in received/positions.json.
    private synchronized JSONObject enrol(JSONObject request) throws Exception {
        JSONObject answer = new JSONObject().put("SUCCESS", false);
        String scid = request.optString("scid");
        String ecode = request.optString("ecode");
        String eposition = request.optString("eposition");
        JSONObject tree = readJson("locations.json");
        File taken = new File(received, "positions.json");
        JSONObject positions = taken.isFile() ? new JSONObject(new String(Files.readAllBytes(taken.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        JSONArray locations = tree == null ? new JSONArray() : tree.getJSONArray("LOCATION");
        for (int l = 0; l < locations.length(); l++) {
            JSONObject location = locations.getJSONObject(l);
            JSONArray fixtures = location.getJSONArray("FIXTURE");
            for (int f = 0; f < fixtures.length(); f++) {
                JSONObject fixture = fixtures.getJSONObject(f);
                String code = fixture.optString("CODE");
                if (scid.isEmpty() || !(code.equalsIgnoreCase(ecode)
                        || ecode.length() == 12 && encodeEid(location.optString("ACCOUNT_KEY"), code).equalsIgnoreCase(ecode))) {
                    continue;
                }
                JSONArray displays = fixture.getJSONArray("DISPLAY");
                for (int d = 0; d < displays.length(); d++) {
                    JSONObject display = displays.getJSONObject(d);
                    String key = location.optString("ID") + "/" + fixture.optString("ID") + "/" + display.optString("ID");
                    String holder = positions.optString(key, scid);
                    if (eposition.isEmpty() ? !holder.equals(scid) : !display.optString("ID").equals(eposition)) {
                        continue;
                    }
                    if (!holder.equals(scid)) {
                        return answer.put("MESSAGE", "Position " + eposition + " is taken");
                    }
                    for (String other : new ArrayList<>(positions.keySet())) {
                        if (positions.getString(other).equals(scid)) {
                            positions.remove(other);
                        }
                    }
                    positions.put(key, scid);
                    Files.write(taken.toPath(), positions.toString().getBytes(StandardCharsets.UTF_8));
                    return answer.put("SUCCESS", true)
                            .put("LOCATION_KEY", location.getString("KEY"))
                            .put("LOCATION_ID", location.getInt("ID"))
                            .put("LOCATION_NAME", location.optString("NAME"))
                            .put("FIXTURE_ID", fixture.getInt("ID"))
                            .put("FIXTURE_NAME", fixture.optString("NAME"))
                            .put("POSITION_ID", display.getInt("ID"))
                            .put("POSITION_NAME", display.optString("NAME"))
                            .put("FIXTURE_CODE", fixture.getString("CODE"))
                            .put("POSITION_CODE", display.optString("CODE"))
                            .put("ACCOUNT_ID", location.optString("ACCOUNT_ID"))
                            .put("ACCOUNT_KEY", location.optString("ACCOUNT_KEY"))
                            .put("EID", fixture.getString("CODE"));
                }
                return answer.put("MESSAGE", eposition.isEmpty() ? "No free position" : "No position " + eposition);
            }
        }
        return answer.put("MESSAGE", "Unknown code " + ecode);
    }

    // CODE and two base-36 check characters: the CRC32 of the account key and CODE, modulo 36 * 36.
    private static String encodeEid(String accountKey, String code) {
        CRC32 crc = new CRC32();
        crc.update((accountKey + code).getBytes(StandardCharsets.UTF_8));
        String check = Long.toString(crc.getValue() % (36 * 36), 36).toUpperCase(Locale.ROOT);
        return code + (check.length() < 2 ? "0" : "") + check;
    }

    // The file files/NAME/FILE; null when there is none.
    private byte[] file(String name) throws IOException {
        if (name == null || !name.matches("[\\w-]+/[\\w-][\\w.-]*")) {
            return null;
        }
        File file = new File(new File(dir, "files"), name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    // The files of media/ID and its sub-folders as a zip; null when there are none.
    private byte[] zipMedia(String id) throws IOException {
        Path root = id == null || !id.matches("\\d+") ? null : new File(new File(dir, "media"), id).toPath();
        if (root == null || !Files.isDirectory(root)) {
            return null;
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        if (files.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** ./backend.sh DIR: the HTTPS stand-in and the NTP responder, until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: backend.sh DIR (the folder of files to serve)");
            System.exit(2);
        }
        File dir = new File(args[0]);
        try {
            start(dir);
            NtpResponder.start(dir);
        } catch (BindException e) {
            System.err.println("back end: a port is taken or needs root (443 for HTTPS, 123 for NTP): " + e.getMessage());
            System.exit(1);
        }
        System.out.println("back end: HTTPS on 127.0.0.1:" + PORT + ", NTP on 127.0.0.1:" + NtpResponder.PORT
                + "; serving " + dir + ", what it receives goes to " + new File(dir, "received"));
    }
}
