/*
 * Stand-in for the gateway servers the app talks to (gw.portal.example, gw.corp.example,
 * gw.vendor.example, gw.company.example, gateway.example) and for the internal pages behind them
 * (*.vault.example, docs.example). One JDK HTTPS server on 127.0.0.1 answers every name, told
 * apart by the Host header; stubs/hosts points the names here and stubs/tls holds its certificate,
 * signed by the CA that the manifest hands out. Accounts, apps and the current release come from
 * data.properties. It checks passwords, issues bearer tokens, keeps SSO states and codes, enrolls
 * devices and serves the CA and the release apk with their real sha256.
 *
 * Run: java stubs/gateway/Gateway.java [port]   (from the project root; port 443 by default)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Gateway {
    public static final String TENANT = "jaltavio";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Loaded from data.properties; a test may change it while the server runs. */
    public final Properties data = new Properties();
    private final byte[] caPem;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> ssoStates = new ConcurrentHashMap<>();
    private final Map<String, String[]> ssoCodes = new ConcurrentHashMap<>();
    private final Set<String> enrolled = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    private Gateway(int port, Path root) throws Exception {
        try (Reader r = Files.newBufferedReader(root.resolve("stubs/gateway/data.properties"))) {
            data.load(r);
        }
        caPem = Files.readAllBytes(root.resolve("stubs/tls/ca.pem"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stubs/tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static Gateway start(int port, Path root) throws Exception {
        return new Gateway(port, root);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, Path.of("").toAbsolutePath());
        System.out.println("stand-in gateway listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (host + " " + method + " " + path) {
                case "gw.portal.example POST /gw/v1/auth/login" -> login(ex, body);
                case "gw.portal.example POST /gw/v1/auth/sso/start" -> ssoStart(ex, body);
                case "gw.portal.example POST /gw/v1/auth/sso/complete" -> ssoComplete(ex, body);
                case "gw.portal.example GET /gw/v1/dsh/entry", "gw.portal.example GET /gw/v1/dsh-entry" -> dshEntry(ex);
                case "gw.portal.example POST /gw/v1/net/connect" -> netConnect(ex);
                case "gw.portal.example DELETE /gw/v1/net/connect" -> netDisconnect(ex);
                case "gw.portal.example POST /gw/v1/apps" -> apps(ex);
                case "gw.portal.example GET /gw/v1/upgrade" -> json(ex, 200, releaseJson());
                case "gw.corp.example GET /gw/v1/manifest" -> json(ex, 200, manifestJson());
                case "gw.corp.example GET /gw/v1/ca/gateway-root.pem" -> send(ex, 200, "application/x-pem-file", caPem);
                case "gw.vendor.example POST /gw/v1/device/enroll" -> enroll(ex);
                case "gateway.example GET /gw/v1/health" -> json(ex, 200, "{\"ok\":true}");
                case "gw.company.example GET /gw/v1/auth/sso/authorize" -> authorizePage(ex, query(ex).get("state"), "");
                case "gw.company.example POST /gw/v1/auth/sso/authorize" -> authorize(ex, form(body));
                default -> {
                    if (host.equals("gw.portal.example") && path.equals(apkPath())) {
                        send(ex, 200, "application/vnd.android.package-archive", apk());
                    } else if (method.equals("GET") && (host.endsWith(".vault.example") || host.equals("docs.example")
                            || host.equals("gw.company.example"))) {
                        send(ex, 200, "text/html; charset=utf-8", page(host + path, "").getBytes(StandardCharsets.UTF_8));
                    } else {
                        json(ex, 404, "{\"error\":\"NOT_FOUND\"}");
                    }
                }
            }
        } catch (Exception e) {
            json(ex, 500, "{\"error\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    // ---- sign-in ----

    private void login(HttpExchange ex, String body) throws IOException {
        if (!TENANT.equals(ex.getRequestHeaders().getFirst("X-Tenant-Id"))) {
            json(ex, 403, "{\"error\":\"TENANT_DISABLED\"}");
            return;
        }
        String user = field(body, "username");
        if (!passwordMatches(user, field(body, "password"))) {
            json(ex, 401, "{\"error\":\"BAD_CREDENTIALS\"}");
            return;
        }
        json(ex, 200, loginJson(user));
    }

    private boolean passwordMatches(String user, String password) {
        String want = user == null ? null : data.getProperty("account." + user + ".password");
        return want != null && want.equals(password);
    }

    private String loginJson(String user) {
        String token = randomToken();
        tokens.put(token, user);
        return "{\"accessToken\":\"" + token + "\",\"tenantId\":\"" + TENANT + "\",\"user\":\"" + esc(user)
            + "\",\"manifest\":" + manifestJson() + "}";
    }

    private void ssoStart(HttpExchange ex, String body) throws IOException {
        String host = field(body, "host");
        String returnTo = field(body, "returnTo");
        if (host == null || returnTo == null || !returnTo.startsWith("/")) {
            json(ex, 400, "{\"error\":\"BAD_REQUEST\"}");
            return;
        }
        String state = randomToken();
        ssoStates.put(state, returnTo);
        json(ex, 200, "{\"authorizeUrl\":\"https://" + esc(host) + "/gw/v1/auth/sso/authorize?state=" + state
            + "\",\"returnTo\":\"" + esc(returnTo) + "\"}");
    }

    private void authorizePage(HttpExchange ex, String state, String error) throws IOException {
        if (state == null || !ssoStates.containsKey(state)) {
            send(ex, 400, "text/html; charset=utf-8", page("登录请求已失效", "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String formHtml = "<p>" + error + "</p><form method='post'><input type='hidden' name='state' value='" + state + "'>"
            + "<input name='username'><input name='password' type='password'><button>登录</button></form>";
        send(ex, error.isEmpty() ? 200 : 401, "text/html; charset=utf-8",
            page("统一身份认证", formHtml).getBytes(StandardCharsets.UTF_8));
    }

    private void authorize(HttpExchange ex, Map<String, String> form) throws IOException {
        String state = form.get("state");
        String returnTo = state == null ? null : ssoStates.get(state);
        String user = form.get("username");
        if (returnTo == null || !passwordMatches(user, form.get("password"))) {
            authorizePage(ex, state, "账号或密码不对");
            return;
        }
        String code = randomToken();
        ssoCodes.put(code, new String[] {state, user});
        ex.getResponseHeaders().set("Location",
            "https://gw.company.example" + returnTo + "?code=" + code + "&state=" + state);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void ssoComplete(HttpExchange ex, String body) throws IOException {
        String state = field(body, "state");
        String[] grant = ssoCodes.remove(String.valueOf(field(body, "code")));
        if (grant == null || !grant[0].equals(state)) {
            json(ex, 401, "{\"error\":\"INVALID_GRANT\"}");
            return;
        }
        ssoStates.remove(state);
        json(ex, 200, loginJson(grant[1]));
    }

    // ---- network and apps ----

    /** The account of a valid bearer token, or null after a 401 has been sent. */
    private String bearer(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String user = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) json(ex, 401, "{\"error\":\"TOKEN_INVALID\"}");
        return user;
    }

    private void dshEntry(HttpExchange ex) throws IOException {
        if (bearer(ex) == null) return;
        json(ex, 200, "{\"entryUrl\":\"https://dsh.vault.example/?token=" + randomToken() + "\"}");
    }

    private void netConnect(HttpExchange ex) throws IOException {
        String user = bearer(ex);
        if (user == null) return;
        // The network is ready once this account's device has enrolled with the bridge.
        if (!enrolled.contains(user)) {
            json(ex, 200, "{\"state\":\"CONNECTING\"}");
            return;
        }
        json(ex, 200, "{\"state\":\"READY\",\"homeApp\":{\"appId\":\"dsh\",\"path\":\"/\",\"title\":\"DeepSeek 助手\",\"ready\":true}}");
    }

    private void netDisconnect(HttpExchange ex) throws IOException {
        String user = bearer(ex);
        if (user == null) return;
        enrolled.remove(user);
        send(ex, 204, "application/json", new byte[0]);
    }

    private void enroll(HttpExchange ex) throws IOException {
        String user = bearer(ex);
        if (user == null) return;
        enrolled.add(user);
        json(ex, 200, "{\"preauthKey\":\"tskey-" + randomToken() + "\",\"nodeName\":\"android-" + esc(user) + "\"}");
    }

    private void apps(HttpExchange ex) throws IOException {
        String user = bearer(ex);
        if (user == null) return;
        List<String> items = new ArrayList<>();
        for (String id : data.getProperty("account." + user + ".apps", "").split(",")) {
            if (id.isBlank()) continue;
            StringBuilder o = new StringBuilder("{\"id\":\"" + esc(id) + "\"");
            for (String k : new String[] {"name", "url", "status", "sso_url"}) {
                String v = data.getProperty("app." + id + "." + k);
                if (v != null) o.append(",\"").append(k).append("\":\"").append(esc(v)).append('"');
            }
            for (String k : new String[] {"enabled", "order"}) {
                String v = data.getProperty("app." + id + "." + k);
                if (v != null) o.append(",\"").append(k).append("\":").append(v);
            }
            items.add(o.append('}').toString());
        }
        json(ex, 200, "{\"apps\":[" + String.join(",", items) + "]}");
    }

    private String manifestJson() {
        return "{\"schemaVersion\":1,\"network\":{\"hosts\":["
            + "{\"host\":\"dsh.vault.example\",\"ip\":\"127.0.0.1\"},{\"host\":\"pi.vault.example\",\"ip\":\"127.0.0.1\"}],"
            + "\"caCerts\":[{\"name\":\"gateway-root\",\"url\":\"https://gw.corp.example/gw/v1/ca/gateway-root.pem\","
            + "\"sha256\":\"" + sha256(caPem) + "\"}]},"
            + "\"workspace\":{\"discoveryEntry\":\"https://dsh.vault.example/\",\"discoveryTitle\":\"DeepSeek 助手\"}}";
    }

    // ---- release ----

    private String apkPath() {
        return "/gw/v1/upgrade/files/jaltavio-link-" + data.getProperty("release.versionName") + ".apk";
    }

    /** The release package: a zip that names its version, built from the data. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("release.txt");
            entry.setTime(315532800000L); // fixed, so every download has the announced sha256
            zip.putNextEntry(entry);
            zip.write(("cn.jaltavio.link " + data.getProperty("release.versionName") + " ("
                + data.getProperty("release.versionCode") + ")\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private String releaseJson() throws IOException {
        byte[] apk = apk();
        List<String> notes = new ArrayList<>();
        for (String n : data.getProperty("release.notes", "").split("\\|")) if (!n.isBlank()) notes.add("\"" + esc(n) + "\"");
        return "{\"versionName\":\"" + esc(data.getProperty("release.versionName")) + "\",\"versionCode\":"
            + data.getProperty("release.versionCode") + ",\"minVersionCode\":" + data.getProperty("release.minVersionCode", "0")
            + ",\"url\":\"https://gw.portal.example" + apkPath() + "\",\"size\":" + apk.length
            + ",\"sha256\":\"" + sha256(apk) + "\",\"notes\":[" + String.join(",", notes) + "]}";
    }

    // ---- helpers ----

    private static String page(String title, String content) {
        return "<!doctype html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
            + title + "</h1>" + content + "</body></html>";
    }

    /** A top-level string field of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return form(String.valueOf(ex.getRequestURI().getRawQuery()));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String randomToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
