/*
 * STAND-IN for the remote testing service, which cannot be reached from here. One program serves,
 * on this machine, the hosts the agent names: the WebDriver hub (HTTPS on 443 and HTTP on 80), the
 * REST API, the app upload host, the test observability collector, and the Playwright endpoint
 * (cdp.browserstack.com, on 127.0.0.2:443), whose WebSocket connections it hands to a real local
 * Playwright browser server (stubs/playwright), recording each connection's capabilities and the
 * executor commands that pass. It keeps what it receives
 * (sessions and their capabilities, executor commands, statuses, uploaded apps, builds, events)
 * and answers from it; the remote browsers and devices behind the hub are not rebuilt: the hub
 * answers the WebDriver protocol plainly (session ids, the capabilities it was sent, null values,
 * a small PNG for a screenshot). Every request is appended to <dir>/requests.jsonl.
 *
 * It makes its own certificate for those names with the JDK's keytool (also as <dir>/stand-in.pem,
 * for NODE_EXTRA_CA_CERTS), a trust store holding it and a hosts file, and writes to <dir>/jvm.args
 * the settings that point a JVM at it.
 *
 * Run: java -cp <org.json jar> stubs/service/StandInService.java <dir>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInService {
    static final String[] HOSTS = {"hub.browserstack.com", "api.browserstack.com", "api-cloud.browserstack.com",
        "collector-observability.browserstack.com"};
    /** The Playwright endpoint has a loopback address of its own: its TLS listener is no HTTP server. */
    static final String PLAYWRIGHT_HOST = "cdp.browserstack.com";
    static final String PLAYWRIGHT_ADDRESS = "127.0.0.2";
    static final String PASSWORD = "changeit";
    static final String PLAYWRIGHT_SERVER = System.getProperty("playwright.server", "stubs/playwright");
    private static final Pattern SESSION_PATH = Pattern.compile("^(?:/wd/hub)?/session/([^/]+)(/.*)?$");
    private static final Pattern REST_SESSION = Pattern.compile("^/(automate|app-automate)/sessions/([^/]+)\\.json$");
    private static final Pattern BUILD_STOP = Pattern.compile("^/api/v1/builds/([^/]+)/stop$");

    final Path dir;
    private final Path requests;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> builds = new ConcurrentHashMap<>();
    /** The access key each user name was first seen with on the collector; another key is refused. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final String screenshot;

    public static void main(String[] args) throws Exception {
        StandInService service = start(Paths.get(args.length > 0 ? args[0] : "target/stand-in"));
        System.out.println("Stand-in service on ports 443 and 80; requests in " + service.requests);
        System.out.println("JVM settings: " + String.join(" ", service.jvmArgs()));
    }

    /** Serves until the JVM ends; jvm.args appears in {@code dir} once it listens. */
    public static StandInService start(Path dir) throws Exception {
        StandInService service = new StandInService(dir);
        service.listen();
        Files.write(service.dir.resolve("jvm.args"), String.join(" ", service.jvmArgs()).getBytes(StandardCharsets.UTF_8));
        return service;
    }

    private StandInService(Path dir) throws Exception {
        this.dir = dir.toAbsolutePath();
        Files.createDirectories(this.dir);
        this.requests = this.dir.resolve("requests.jsonl");
        Files.deleteIfExists(requests);
        makeCertificate();
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName());
        for (String host : HOSTS) {
            hosts.append(' ').append(host);
        }
        hosts.append("\n" + PLAYWRIGHT_ADDRESS + " " + PLAYWRIGHT_HOST);
        Files.write(this.dir.resolve("hosts"), (hosts + "\n").getBytes(StandardCharsets.UTF_8));
        Files.deleteIfExists(this.dir.resolve("jvm.args"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        screenshot = Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The settings that send a JVM's look-ups of the service's names here and make it trust the certificate. */
    public String[] jvmArgs() {
        return new String[] {"-Djdk.net.hosts.file=" + dir.resolve("hosts"),
            "-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"),
            "-Djavax.net.ssl.trustStorePassword=" + PASSWORD};
    }

    private void makeCertificate() throws Exception {
        if (Files.exists(dir.resolve("truststore.p12"))) {
            return;
        }
        StringBuilder names = new StringBuilder("SAN=dns:localhost,dns:" + PLAYWRIGHT_HOST);
        for (String host : HOSTS) {
            names.append(",dns:").append(host);
        }
        keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=" + HOSTS[0], "-ext", names.toString(), "-keystore", "server.p12", "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stand-in", "-keystore", "server.p12", "-storepass", PASSWORD, "-rfc", "-file", "stand-in.pem");
        keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", "stand-in.pem", "-keystore", "truststore.p12",
            "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        ServerSocket playwright = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(PLAYWRIGHT_ADDRESS));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = playwright.accept();
                    new Thread(() -> playwrightConnection(client)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "playwright-endpoint");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ---- Playwright endpoint: each WebSocket connection is handed to a real local Playwright server

    private Process playwrightServer;
    private String playwrightEndpoint;

    /** ws://localhost:<port>/<path> of the local Playwright server (stubs/playwright), started on first use. */
    private synchronized String playwrightEndpoint() throws IOException {
        if (playwrightServer == null) {
            playwrightServer = new ProcessBuilder("node", "server.js").directory(new File(PLAYWRIGHT_SERVER))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(playwrightServer::destroy));
            playwrightEndpoint = new java.io.BufferedReader(new java.io.InputStreamReader(
                playwrightServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
        return playwrightEndpoint;
    }

    private void playwrightConnection(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            java.net.URI target = java.net.URI.create(lines[0].split(" ")[1]);
            String caps = target.getRawQuery() == null ? "" : java.net.URLDecoder.decode(
                target.getRawQuery().replaceFirst("^caps=", ""), "UTF-8");
            String id = UUID.randomUUID().toString();
            recordPlaywright(id, target.getPath(), caps.startsWith("{") ? new JSONObject(caps) : new JSONObject());
            if (!target.getPath().equals("/playwright")) { // a session's se:cdp: recorded, no browser behind it
                c.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            java.net.URI local = java.net.URI.create(playwrightEndpoint());
            StringBuilder request = new StringBuilder("GET " + local.getPath() + " HTTP/1.1\r\n");
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].split(":", 2)[0].trim().toLowerCase();
                if (name.equals("host")) {
                    request.append("Host: ").append(local.getAuthority()).append("\r\n");
                } else if (!name.equals("sec-websocket-extensions")) { // keep frames uncompressed, so they can be read
                    request.append(lines[i]).append("\r\n");
                }
            }
            try (Socket server = new Socket(local.getHost(), local.getPort())) {
                server.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                Thread back = new Thread(() -> copy(server, c));
                back.start();
                readFrames(in, server.getOutputStream(), id);
                back.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[65536];
            for (int n; (n = from.getInputStream().read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException ignored) {
            // either side closed
        }
    }

    /** Forwards the client's WebSocket frames as they are, recording the executor commands they carry. */
    private void readFrames(InputStream in, java.io.OutputStream out, String connection) throws IOException {
        java.io.DataInputStream data = new java.io.DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = data.read();
            if (first < 0) {
                return;
            }
            int second = data.readUnsignedByte();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(first);
            frame.write(second);
            long length = second & 0x7f;
            if (length == 126) {
                length = data.readUnsignedShort();
                frame.write((int) (length >> 8));
                frame.write((int) length);
            } else if (length == 127) {
                length = data.readLong();
                for (int shift = 56; shift >= 0; shift -= 8) {
                    frame.write((int) (length >> shift));
                }
            }
            byte[] mask = new byte[(second & 0x80) != 0 ? 4 : 0];
            data.readFully(mask);
            frame.write(mask);
            byte[] payload = new byte[(int) length];
            data.readFully(payload);
            frame.write(payload);
            out.write(frame.toByteArray());
            for (int i = 0; i < payload.length && mask.length == 4; i++) {
                payload[i] ^= mask[i % 4];
            }
            message.write(payload);
            if ((first & 0x80) != 0) { // the message's last frame
                String text = message.toString("UTF-8");
                message.reset();
                Matcher executor = Pattern.compile("\"browserstack_executor: ((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
                if (executor.find()) {
                    JSONObject command = new JSONObject(new JSONObject("{\"s\":\"" + executor.group(1) + "\"}").getString("s"));
                    recordPlaywright(connection, "/playwright/executor", command);
                }
            }
        }
    }

    private void recordPlaywright(String connection, String path, JSONObject body) throws IOException {
        JSONObject entry = new JSONObject().put("time", Instant.now().toString()).put("method", "WEBSOCKET")
            .put("host", PLAYWRIGHT_HOST).put("scheme", "wss").put("path", path).put("connection", connection)
            .put("body", body);
        append(entry);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Object payload = parse(exchange, body);
            record(exchange, host, payload);
            Answer answer;
            if (host.equals("hub.browserstack.com")) {
                answer = hub(method, path, (JSONObject) payload);
            } else if (host.equals("api.browserstack.com")) {
                answer = restApi(exchange, method, path, payload);
            } else if (host.equals("api-cloud.browserstack.com") && path.equals("/app-automate/upload")) {
                answer = upload(exchange, body);
            } else if (host.equals("collector-observability.browserstack.com")) {
                answer = collector(exchange, method, path, payload);
            } else {
                answer = new Answer(404, new JSONObject().put("message", "no such endpoint " + host + path));
            }
            byte[] out = answer.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Throwable e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Object parse(HttpExchange exchange, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            return new JSONObject().put("multipart", body.length + " bytes");
        }
        if (text.startsWith("{")) {
            return new JSONObject(text);
        }
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        return new JSONObject();
    }

    private void record(HttpExchange exchange, String host, Object payload) throws IOException {
        JSONObject entry = new JSONObject()
            .put("time", Instant.now().toString())
            .put("method", exchange.getRequestMethod())
            .put("host", host)
            .put("scheme", exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http")
            .put("path", exchange.getRequestURI().getPath())
            .put("query", exchange.getRequestURI().getRawQuery())
            .put("authorization", exchange.getRequestHeaders().getFirst("Authorization"))
            .put("body", payload);
        append(entry);
    }

    private synchronized void append(JSONObject entry) throws IOException {
        Files.write(requests, (entry + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer value(Object value) {
        return new Answer(200, new JSONObject().put("value", value == null ? JSONObject.NULL : value));
    }

    private static Answer webDriverError(int status, String error, String message) {
        return new Answer(status, new JSONObject().put("value",
            new JSONObject().put("error", error).put("message", message).put("stacktrace", "")));
    }

    // ---- hub: the W3C WebDriver endpoints of a Selenium 4 client

    private Answer hub(String method, String path, JSONObject body) {
        if (method.equals("POST") && path.matches("^(/wd/hub)?/session$")) {
            return newSession(body);
        }
        Matcher matcher = SESSION_PATH.matcher(path);
        if (!matcher.matches()) {
            return webDriverError(404, "unknown command", path);
        }
        JSONObject session = sessions.get(matcher.group(1));
        String command = matcher.group(2) == null ? "" : matcher.group(2);
        if (session == null || session.has("ended")) {
            return webDriverError(404, "invalid session id", "no session " + matcher.group(1));
        }
        if (method.equals("DELETE") && command.isEmpty()) {
            session.put("ended", Instant.now().toString());
            return value(null);
        }
        if (command.equals("/execute/sync") && body.optString("script").startsWith("browserstack_executor:")) {
            return executor(session, new JSONObject(body.getString("script").substring("browserstack_executor:".length())));
        }
        if (command.equals("/url")) {
            if (method.equals("POST")) {
                // The URL is only stored and no page loads, unlike a W3C WebDriver Navigate To,
                // which loads the page before answering. Get Current URL then returns exactly this
                // string, or about:blank before any navigation.
                session.put("url", body.getString("url"));
                return value(null);
            }
            return value(session.optString("url", "about:blank"));
        }
        if (command.equals("/screenshot")) {
            // Every screenshot is the same 1-by-1 black PNG made once in the constructor, whereas
            // a W3C WebDriver Take Screenshot captures what the browsing context currently shows.
            return value(screenshot);
        }
        // Any other command, such as finding or clicking an element, gets a null value and changes
        // nothing. A W3C WebDriver endpoint instead performs the command or answers with an error.
        return value(null);
    }

    private Answer newSession(JSONObject body) {
        JSONObject asked = body.optJSONObject("capabilities");
        JSONObject capabilities = new JSONObject();
        if (asked != null) {
            JSONArray firstMatch = asked.optJSONArray("firstMatch");
            if (firstMatch != null && firstMatch.length() > 0) {
                // Only the first firstMatch entry is used, and alwaysMatch keys overwrite it. W3C
                // WebDriver capability processing instead merges each firstMatch entry with
                // alwaysMatch, rejects a key present in both as invalid argument, and keeps the
                // first merged set that matches.
                merge(capabilities, firstMatch.getJSONObject(0));
            }
            merge(capabilities, asked.optJSONObject("alwaysMatch"));
        } else {
            merge(capabilities, body.optJSONObject("desiredCapabilities"));
        }
        JSONObject options = capabilities.optJSONObject("bstack:options");
        String user = options != null ? options.optString("userName") : capabilities.optString("browserstack.user");
        String key = options != null ? options.optString("accessKey") : capabilities.optString("browserstack.key");
        if (user.isEmpty() || key.isEmpty()) {
            return webDriverError(401, "session not created", "Authorization required: userName and accessKey");
        }
        String build = options != null ? options.optString("buildName") : capabilities.optString("build");
        String project = options != null ? options.optString("projectName") : capabilities.optString("project");
        String id = UUID.randomUUID().toString().replace("-", "");
        boolean app = capabilities.has("appium:app") || capabilities.has("app");
        JSONObject session = new JSONObject().put("id", id).put("user", user).put("build", build)
            .put("project", project).put("app", app).put("capabilities", capabilities)
            .put("name", options != null ? options.optString("sessionName", id) : capabilities.optString("name", id))
            .put("status", "running").put("reason", "").put("annotations", new JSONArray());
        sessions.put(id, session);
        JSONObject returned = new JSONObject(capabilities.toString());
        if (options != null && "true".equals(String.valueOf(options.opt("seleniumCdp")))) {
            returned.put("se:cdp", "wss://cdp.browserstack.com/session/" + id + "/se/cdp");
        }
        return value(new JSONObject().put("sessionId", id).put("capabilities", returned));
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from != null) {
            for (String key : from.keySet()) {
                into.put(key, from.get(key));
            }
        }
    }

    private Answer executor(JSONObject session, JSONObject command) {
        JSONObject arguments = command.optJSONObject("arguments");
        switch (command.optString("action")) {
            case "setSessionName":
                session.put("name", arguments.getString("name"));
                break;
            case "setSessionStatus":
                session.put("status", arguments.getString("status")).put("reason", arguments.optString("reason"));
                break;
            case "annotate":
                session.getJSONArray("annotations").put(arguments);
                break;
            default:
                return webDriverError(400, "invalid argument", "unknown executor action " + command.optString("action"));
        }
        return value(null);
    }

    // ---- REST API: SDK events and the sessions' details

    private Answer restApi(HttpExchange exchange, String method, String path, Object body) {
        if (path.equals("/sdk/v1/event") && method.equals("POST")) {
            return new Answer(200, new JSONObject().put("message", "event received"));
        }
        Matcher matcher = REST_SESSION.matcher(path);
        JSONObject session = matcher.matches() ? sessions.get(matcher.group(2)) : null;
        if (session == null || session.getBoolean("app") != matcher.group(1).equals("app-automate")) {
            return new Answer(404, new JSONObject().put("error", "session not found"));
        }
        if (!session.getString("user").equals(basicUser(exchange))) {
            return new Answer(401, new JSONObject().put("error", "Unauthorized"));
        }
        if (method.equals("PUT")) {
            JSONObject update = (JSONObject) body;
            session.put("status", update.optString("status", session.getString("status")));
            session.put("reason", update.optString("reason", session.getString("reason")));
        }
        String product = matcher.group(1);
        String buildId = sha1((session.getString("user") + "/" + session.getString("build")).getBytes(StandardCharsets.UTF_8));
        String status = session.has("ended") && session.getString("status").equals("running") ? "done" : session.getString("status");
        JSONObject details = new JSONObject().put("hashed_id", session.getString("id"))
            .put("name", session.getString("name")).put("build_name", session.getString("build"))
            .put("project_name", session.getString("project")).put("status", status)
            .put("reason", session.getString("reason"))
            .put("browser_url", "https://" + product + ".browserstack.com/dashboard/v2/builds/" + buildId
                + "/sessions/" + session.getString("id"));
        return new Answer(200, new JSONObject().put("automation_session", details));
    }

    private static String basicUser(HttpExchange exchange) {
        String[] credentials = basicCredentials(exchange);
        return credentials == null ? null : credentials[0];
    }

    /** userName and accessKey of a Basic authorization, or null. */
    private static String[] basicCredentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 ? credentials : null;
    }

    // ---- upload host: multipart upload of an app

    private Answer upload(HttpExchange exchange, byte[] body) {
        if (basicUser(exchange) == null) {
            return new Answer(401, new JSONObject().put("error", "Unauthorized"));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
        if (!boundary.find()) {
            return new Answer(400, new JSONObject().put("error", "multipart body expected"));
        }
        byte[] file = null;
        String customId = null;
        String content = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : content.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String data = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (headers.contains("name=\"file\"")) {
                file = data.getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"custom_id\"")) {
                customId = new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (file == null || file.length == 0) {
            return new Answer(400, new JSONObject().put("error", "no app in the file part"));
        }
        JSONObject answer = new JSONObject().put("app_url", "bs://" + sha1(file));
        if (customId != null) {
            answer.put("custom_id", customId).put("shareable_id", basicUser(exchange) + "/" + customId);
        }
        return new Answer(200, answer);
    }

    // ---- collector: test observability builds and their events

    private Answer collector(HttpExchange exchange, String method, String path, Object body) {
        if (path.equals("/api/v1/builds") && method.equals("POST")) {
            String[] credentials = basicCredentials(exchange);
            if (credentials == null || !credentials[1].equals(accounts.computeIfAbsent(credentials[0], user -> credentials[1]))) {
                return new Answer(401, new JSONObject().put("errorType", "ERROR_INVALID_CREDENTIALS")
                    .put("message", "Invalid access key for user " + (credentials == null ? null : credentials[0])));
            }
            String hashedId = UUID.randomUUID().toString().replace("-", "");
            String jwt = UUID.randomUUID().toString();
            builds.put(hashedId, new JSONObject().put("jwt", jwt).put("build", body));
            return new Answer(200, new JSONObject().put("jwt", jwt).put("build_hashed_id", hashedId)
                .put("allow_screenshots", true));
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        boolean known = builds.values().stream().anyMatch(build -> build.getString("jwt").equals(bearer));
        if (!known && !path.equals("/api/v1/analytics")) {
            return new Answer(401, new JSONObject().put("message", "Unauthorized: no build for this token"));
        }
        Matcher stop = BUILD_STOP.matcher(path);
        if (stop.matches() && method.equals("PUT") && builds.containsKey(stop.group(1))) {
            builds.get(stop.group(1)).put("stopped", Instant.now().toString());
            return new Answer(200, new JSONObject().put("message", "build stopped"));
        }
        if (Arrays.asList("/api/v1/batch", "/api/v1/event", "/api/v1/screenshots", "/api/v1/analytics").contains(path)) {
            return new Answer(200, new JSONObject().put("message", "received"));
        }
        return new Answer(404, new JSONObject().put("message", "no such endpoint " + path));
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
