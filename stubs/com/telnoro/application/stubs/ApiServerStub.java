package com.telnoro.application.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which cannot be had here. It listens with HTTPS on
 * api.updates.example:443, a name that the hosts file given to the test JVM maps to this machine,
 * with the key pair that the build makes in target/. It offers the release it is given and serves
 * that APK, keeps each account's conversations, projects and jobs in memory, keeps the reports that
 * jobs end with, and answers an unknown token with the error code "invalid-token".
 */
public final class ApiServerStub {
    private static final Pattern LIST_PATH = Pattern.compile("/api/v1/application/(conversations|projects)/([a-z-]+)");
    private static final Pattern JOB_PATH = Pattern.compile("/api/v1/application/jobs/([^/]+)/(heartbeat|complete|fail)");
    private static ApiServerStub running;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private volatile Release release;
    /** The installed version that the last update check reported. */
    public volatile String checkedVersion;

    /** Starts the server once per JVM and empties it. */
    public static synchronized ApiServerStub start() throws Exception {
        if (running == null) running = new ApiServerStub();
        running.accounts.clear();
        running.release = null;
        running.checkedVersion = null;
        return running;
    }

    private ApiServerStub() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.updates.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Offers this APK as the newest release; its SHA-256 and size are taken from the bytes now. */
    public void release(String version, String mode, String notes, byte[] apk) throws Exception {
        release = new Release(version, mode, notes, apk);
    }

    /** The account that a token and account id reach, made empty on first use. */
    public Account account(String token, int accountId) {
        return accounts.computeIfAbsent(token + "/" + accountId, key -> new Account());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Release current = release;
            if ("GET".equals(exchange.getRequestMethod()) && current != null && current.path.equals(path)) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, current.apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(current.apk);
                }
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("/api/v1/application/updates/check".equals(path)) {
                reply = checkUpdate(checkedVersion = body.optString("currentVersion"));
            } else {
                String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
                Account account = accounts.get(token + "/" + body.optInt("accountId"));
                reply = account == null
                    ? new JSONObject().put("success", false).put("errorCode", "invalid-token")
                    : account.answer(path, body);
            }
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("success", false);
            }
        } catch (Exception error) {
            status = 500;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject checkUpdate(String currentVersion) throws Exception {
        Release current = release;
        if (current == null || compareVersions(current.version, currentVersion) <= 0) {
            return new JSONObject().put("state", "UP_TO_DATE").put("updateMode", "NONE");
        }
        return new JSONObject()
            .put("state", "UPDATE_AVAILABLE")
            .put("updateMode", current.mode)
            .put("targetVersion", current.version)
            .put("downloadUrl", "https://api.updates.example" + current.path)
            .put("downloadSha256", current.sha256)
            .put("downloadSizeBytes", current.apk.length)
            .put("releaseNotesFa", current.notes);
    }

    private static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            int x = index < a.length ? Integer.parseInt(a[index]) : 0;
            int y = index < b.length ? Integer.parseInt(b[index]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /** One account's data. Jobs wait in order; reports holds each ended job's last request by id. */
    public static final class Account {
        public final List<JSONObject> conversations = new CopyOnWriteArrayList<>();
        public final List<JSONObject> projects = new CopyOnWriteArrayList<>();
        public final List<JSONObject> jobs = new CopyOnWriteArrayList<>();
        public final Map<String, JSONObject> reports = new ConcurrentHashMap<>();

        private synchronized JSONObject answer(String path, JSONObject body) throws Exception {
            JSONObject ok = new JSONObject().put("success", true);
            Matcher list = LIST_PATH.matcher(path);
            if (list.matches()) {
                List<JSONObject> items = "projects".equals(list.group(1)) ? projects : conversations;
                JSONObject item = find(items, body.optString("id"));
                switch (list.group(2)) {
                    case "get":
                        return ok.put("data", new JSONArray(items));
                    case "add":
                        if (item == null) items.add(0, item = new JSONObject().put("id", body.getString("id")));
                        item.put("projectId", body.opt("projectId")).put("canonicalPath", body.opt("canonicalPath"));
                        return ok;
                    case "update-titles":
                        JSONObject titles = body.getJSONObject(list.group(1));
                        for (Iterator<String> ids = titles.keys(); ids.hasNext(); ) {
                            String id = ids.next();
                            JSONObject named = find(items, id);
                            if (named != null) named.put("title", titles.getString(id));
                        }
                        return ok;
                    case "touch":
                        if (item == null) return ok.put("success", false);
                        items.remove(item);
                        items.add(0, item.put("updatedAt", String.valueOf(System.currentTimeMillis())));
                        return ok;
                    case "archive":
                    case "delete":
                        return ok.put("success", items.remove(item));
                    default:
                        return null;
                }
            }
            if ("/api/v1/application/jobs/lease".equals(path)) {
                for (JSONObject job : jobs) {
                    if (!job.has("leaseToken")) {
                        return ok.put("job", job.put("leaseToken", UUID.randomUUID().toString().replace("-", "")));
                    }
                }
                return ok.put("job", JSONObject.NULL);
            }
            Matcher jobPath = JOB_PATH.matcher(path);
            JSONObject job = jobPath.matches() ? find(jobs, jobPath.group(1)) : null;
            if (job == null || !body.optString("leaseToken").equals(job.optString("leaseToken"))) {
                return jobPath.matches() ? new JSONObject().put("success", false).put("status", "lost") : null;
            }
            if ("heartbeat".equals(jobPath.group(2))) return ok.put("status", "running");
            reports.put(job.getString("id"), body.put("outcome", jobPath.group(2)));
            // A retryable failure puts the job back in the queue; any other end takes it out.
            if (body.optBoolean("retryable", false)) job.remove("leaseToken");
            else jobs.remove(job);
            return ok;
        }

        private static JSONObject find(List<JSONObject> items, String id) {
            for (JSONObject item : items) {
                if (item.optString("id").equals(id)) return item;
            }
            return null;
        }
    }

    private static final class Release {
        final String version;
        final String mode;
        final String notes;
        final byte[] apk;
        final String sha256;
        final String path;

        Release(String version, String mode, String notes, byte[] apk) throws Exception {
            this.version = version;
            this.mode = mode;
            this.notes = notes;
            this.apk = apk;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
            this.sha256 = hex.toString();
            this.path = "/downloads/telnoro-" + version + ".apk";
        }
    }
}
