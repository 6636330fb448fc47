/*
 * Runs the SeleniumVisit program in a child JVM with URLs as arguments and checks what reached the
 * hub and the API on StandIn. The tests cover the config's capabilities on the session and the
 * switch to plain HTTP when the child does not trust the hub's certificate. Also covered: a grid
 * URL used when automation is off, the usage events around an uncaught error, and the crash report
 * sent when observability is on. visit() is package-private and takes its JVM arguments from the
 * caller, so a test can drop or add arguments before the run.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Selenium sessions go to the hub with the config's capabilities; and the usage events. */
public class SeleniumHubIT {
    /**
     * Lists two platforms, yet under this testng config the first test expects a single session
     * with the first platform's values.
     */
    static final String CONFIG = "userName: hub-user\naccessKey: hub-key\nframework: testng\nbuildName: hub-build\n"
            + "projectName: hub-project\nplatforms:\n"
            + "  - {os: Windows, osVersion: '11', browserName: chrome, browserVersion: latest}\n"
            + "  - {os: OS X, osVersion: Ventura, browserName: safari, browserVersion: '16'}\n";
    private static final String HUB = "hub.browserstack.com";
    private static final String API = "api.browserstack.com";

    @Before
    public void clearRecords() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
    }

    /**
     * Each call gets a fresh work directory holding only the given YAML.
     */
    static AgentRun visit(String yaml, List<String> jvmArgs, String... urls) throws Exception {
        Path dir = AgentRun.workDir(yaml);
        return AgentRun.run(dir, Collections.emptyMap(), jvmArgs, "com.browserstack.programs.SeleniumVisit", urls);
    }

    @Test
    public void sessionReachesTheHubWithTheConfigCapabilities() throws Exception {
        // Single-quoted YAML keeps the backslash literal, so buildTag must arrive as C:\jobs
        // "nightly" with its quotes; the dotted chromeOptions keys must stay single keys, not
        // become nested maps.
        String yaml = CONFIG + "buildTag: 'C:\\jobs \"nightly\"'\ngoog:chromeOptions: {prefs: {download.default_directory: "
                + "'C:\\downloads', profile.default_content_setting_values: {notifications: 2}}, zoom: 1.5}\n";
        // One public URL and one localhost URL, so the private-address warning can be checked for
        // both.
        AgentRun run = visit(yaml, StandIn.jvmArgs(), "https://example.com/", "http://localhost:8080/admin");
        assertEquals(run.toString(), 0, run.exitCode);

        List<JSONObject> sessions = StandIn.requests(HUB, "/wd/hub/session");
        assertEquals(run.toString(), 1, sessions.size());
        // The recorded scheme shows the session went over HTTPS.
        assertEquals("https", sessions.get(0).getString("scheme"));
        JSONObject capabilities = sessions.get(0).getJSONObject("body").getJSONObject("capabilities")
                .getJSONArray("firstMatch").getJSONObject(0);
        assertEquals("chrome", capabilities.getString("browserName"));
        JSONObject chromeOptions = capabilities.getJSONObject("goog:chromeOptions");
        assertEquals("C:\\downloads", chromeOptions.getJSONObject("prefs").getString("download.default_directory"));
        assertEquals(2, chromeOptions.getJSONObject("prefs").getJSONObject("profile.default_content_setting_values")
                .getInt("notifications"));
        // A delta of 0 is enough because 1.5 is exact in binary floating point.
        assertEquals(1.5, chromeOptions.getDouble("zoom"), 0);
        JSONObject options = capabilities.getJSONObject("bstack:options");
        assertEquals("hub-user", options.getString("userName"));
        assertEquals("hub-key", options.getString("accessKey"));
        assertEquals("hub-build", options.getString("buildName"));
        assertEquals("hub-project", options.getString("projectName"));
        assertEquals("C:\\jobs \"nightly\"", options.getString("buildTag"));
        assertEquals("Windows", options.getString("os"));
        assertEquals("11", options.getString("osVersion"));
        assertEquals("chrome", options.getString("browserName"));
        assertEquals("latest", options.getString("browserVersion"));
        // The SDK marker joins the config's framework with "-javaagent/1.0.0".
        assertEquals("testng-javaagent/1.0.0", options.getString("browserstackSDK"));
        // [^/]+ matches any session id, and only POSTs count: one navigation per URL argument, so
        // two.
        assertEquals(2, StandIn.requests(HUB, "/wd/hub/session/[^/]+/url").stream()
                .filter(r -> r.getString("method").equals("POST")).count());

        assertTrue(run.toString(), run.output.contains("http://localhost:8080/admin is a private address"));
        assertFalse(run.toString(), run.output.contains("example.com/ is a private address"));
        // (?s) lets .* span lines, and the build id is exactly 40 lower-case hex characters
        // followed by whitespace.
        assertTrue(run.toString(), run.output.matches("(?s).*View build on BrowserStack dashboard: "
                + "https://automate\\.browserstack\\.com/dashboard/v2/builds/[0-9a-f]{40}\\s.*"));
    }

    @Test
    public void withoutTrustingTheHubTheAgentFallsBackToHttp() throws Exception {
        List<String> hostsOnly = new ArrayList<>(StandIn.jvmArgs());
        // Dropping every -Djavax.net.ssl argument leaves the child without trust in StandIn's
        // certificate while the other arguments stay.
        hostsOnly.removeIf(arg -> arg.startsWith("-Djavax.net.ssl"));
        AgentRun run = visit(CONFIG, hostsOnly, "https://example.com/");
        assertTrue(run.toString(), run.output.contains("Got SSL Handshake Error, falling back to HTTP Hub URL"));
        assertTrue(run.toString(), run.output.contains("visited https://example.com/"));
        List<JSONObject> sessions = StandIn.requests(HUB, "/wd/hub/session");
        // Only the last session request must be HTTP; any failed HTTPS attempt may come before it.
        assertEquals("http", sessions.get(sessions.size() - 1).getString("scheme"));
    }

    @Test
    public void withoutAutomationTheDriverKeepsItsOwnUrl() throws Exception {
        // Port 0 lets the system pick a free port, so the fake grid never clashes with another
        // listener.
        try (ServerSocket grid = new ServerSocket(0)) {
            // Reads just the request line on a pool thread; on error it returns the exception text
            // so the assertion shows the cause.
            CompletableFuture<String> firstLine = CompletableFuture.supplyAsync(() -> {
                try (Socket client = grid.accept()) {
                    return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            List<String> jvmArgs = new ArrayList<>(StandIn.jvmArgs());
            jvmArgs.add("-Dgrid.url=http://localhost:" + grid.getLocalPort() + "/wd/hub");
            visit(CONFIG + "browserstackAutomation: false\n", jvmArgs, "https://example.com/");
            // Waits at most 10 seconds for the request to reach the local socket.
            assertEquals("POST /wd/hub/session HTTP/1.1", firstLine.get(10, TimeUnit.SECONDS));
        }
        // ".*" matches every path: no request at all may reach the hub when automation is off.
        assertTrue(StandIn.requests(HUB, ".*").isEmpty());
    }

    @Test
    public void usageEventsReachTheServiceWithTheUncaughtError() throws Exception {
        // With no URL the program throws "boom: nothing to visit" and exits 1.
        AgentRun run = visit(CONFIG, StandIn.jvmArgs());
        assertEquals(run.toString(), 1, run.exitCode);
        List<JSONObject> events = StandIn.requests(API, "/sdk/v1/event");
        // Events are in recording order, attempted then successful, and only the second carries
        // the error text.
        assertEquals(run.toString(), 2, events.size());
        JSONObject attempted = events.get(0).getJSONObject("body");
        JSONObject successful = events.get(1).getJSONObject("body");
        assertEquals("SDKTestAttempted", attempted.getString("event_type"));
        assertEquals("SDKTestSuccessful", successful.getString("event_type"));
        JSONObject properties = successful.getJSONObject("event_properties");
        assertEquals("java_testng", properties.getString("language_framework"));
        assertEquals("testng-javaagent/1.0.0", properties.getString("referrer"));
        assertEquals("hub-build", properties.getString("buildName"));
        assertEquals("[automate]", properties.getString("product"));
        assertFalse(attempted.getJSONObject("event_properties").has("error"));
        assertEquals("java.lang.IllegalStateException: boom: nothing to visit", properties.getString("error"));
    }

    @Test
    public void uncaughtErrorOfAnObservabilitySessionIsSentAsCrashReport() throws Exception {
        // With observability on, one build is created and the uncaught error goes out as one
        // analytics report.
        AgentRun run = visit(CONFIG + "testObservability: true\n", StandIn.jvmArgs());
        List<JSONObject> builds = StandIn.requests("collector-observability.browserstack.com", "/api/v1/builds");
        assertEquals(run.toString(), 1, builds.size());
        List<JSONObject> reports = StandIn.requests("collector-observability.browserstack.com", "/api/v1/analytics");
        assertEquals(run.toString(), 1, reports.size());
        JSONObject report = reports.get(0).getJSONObject("body");
        assertTrue(report.toString(), report.getJSONObject("exception").getString("stacktrace")
                .startsWith("java.lang.IllegalStateException: boom: nothing to visit"));
        assertEquals("hub-build", report.getJSONObject("config").getJSONObject("capabilities").getString("buildName"));
        // hashed_id must be 32 lower-case hex characters.
        assertTrue(report.toString(), report.getString("hashed_id").matches("[0-9a-f]{32}"));
    }
}
