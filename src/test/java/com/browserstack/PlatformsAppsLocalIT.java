/*
 * Integration tests that launch a user program from com.browserstack.programs in a child JVM
 * through AgentRun and then read back the requests StandIn recorded. Each test writes its YAML
 * config into a fresh work directory, and the Before hook starts StandIn if needed and empties its
 * record first. sessions() pulls the capabilities out of every hub session request, and options()
 * turns one bstack:options field into a sorted list. The tests cover splitting a two-platform
 * config into one session per platform, summing the children's exit codes, a single app upload
 * shared by every session, and one tunnel whose identifier every session carries.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** One child JVM per platform, apps uploaded and Appium drivers, the local tunnel. */
public class PlatformsAppsLocalIT {
    /**
     * Two platform entries that differ in os, browserName and deviceName, so each sorted field
     * list shows which platform every session came from; tests append further top-level keys after
     * the list.
     */
    private static final String TWO_PLATFORMS = "userName: p-user\naccessKey: p-key\nframework: junit5\nplatforms:\n"
            + "  - {os: Windows, osVersion: '11', browserName: chrome, deviceName: Pixel 7}\n"
            + "  - {os: OS X, osVersion: Ventura, browserName: safari, deviceName: Galaxy S23}\n";

    @Before
    public void clearRecords() throws Exception {
        // Called for its side effect of starting the StandIn service on first use, so clear()
        // below has a record file to truncate.
        StandIn.jvmArgs();
        StandIn.clear();
    }

    private static AgentRun run(Path dir, String main, String... args) throws Exception {
        // Passes no extra environment; the JVM arguments from StandIn are what point the child's
        // traffic at the recording service.
        return AgentRun.run(dir, Collections.emptyMap(), StandIn.jvmArgs(), "com.browserstack.programs." + main, args);
    }

    private static List<JSONObject> sessions() throws Exception {
        // Only the first firstMatch entry of each session request is read, since the assertions
        // below expect all capabilities there.
        return StandIn.requests("hub.browserstack.com", "/wd/hub/session").stream()
                .map(r -> r.getJSONObject("body").getJSONObject("capabilities").getJSONArray("firstMatch").getJSONObject(0))
                .collect(Collectors.toList());
    }

    private static List<String> options(String key) throws Exception {
        // optString gives an empty string for a missing key, and sorting makes the list
        // independent of which child created its session first, e.g. [OS X, Windows].
        return sessions().stream().map(c -> c.getJSONObject("bstack:options").optString(key)).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void eachPlatformRunsInAChildAndTheExitCodesAddUp() throws Exception {
        AgentRun passing = run(AgentRun.workDir(TWO_PLATFORMS), "SeleniumVisit", "https://example.com/");
        assertEquals(passing.toString(), 0, passing.exitCode);
        assertEquals("[OS X, Windows]", options("os").toString());
        assertEquals("[chrome, safari]", options("browserName").toString());

        // No URL is passed, and SeleniumHubIT shows such a run failing with exit code 1; here two
        // children each fail, and the asserted 2 is their codes added together.
        AgentRun failing = run(AgentRun.workDir(TWO_PLATFORMS.replace("framework: junit5\n", "")), "SeleniumVisit");
        assertEquals(failing.toString(), 2, failing.exitCode);
    }

    @Test
    public void localAppIsUploadedOnceAndEveryChildSessionUsesIt() throws Exception {
        Path dir = AgentRun.workDir(TWO_PLATFORMS + "autoGrantPermissions: true\napp: {path: app.apk, custom_id: MyApp}\n");
        byte[] apk = "apk-bytes".getBytes(StandardCharsets.UTF_8);
        // The file is written under the name the config's app path gives, inside the work
        // directory the child runs in.
        Files.write(dir.resolve("app.apk"), apk);
        AgentRun run = run(dir, "AppiumSession");
        assertEquals(run.toString(), 0, run.exitCode);
        // Exactly one upload request is recorded, although the sessions below come from two
        // children.
        assertEquals(1, StandIn.requests("api-cloud.browserstack.com", "/app-automate/upload").size());
        StringBuilder sha1 = new StringBuilder("bs://");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(apk)) {
            sha1.append(String.format("%02x", b));
        }
        List<JSONObject> sessions = sessions();
        assertEquals(2, sessions.size());
        for (JSONObject session : sessions) {
            assertEquals(sha1.toString(), session.getString("appium:app"));
            // The top-level autoGrantPermissions key reaches every session under the appium:
            // prefix.
            assertTrue(session.getBoolean("appium:autoGrantPermissions"));
        }
        assertEquals("[Galaxy S23, Pixel 7]", options("deviceName").toString());
    }

    @Test
    public void aFailedAppUploadOrAMissingAppEndsTheRunWithExitCodeOne() throws Exception {
        String yaml = "userName: p-user\naccessKey: p-key\napp: app.apk\n";
        // Two runs with an app file that exists but is empty: one plain, one with httpsProxy set
        // to localhost:1. Both must end with exit code 1 and print "app upload failed".
        for (String config : new String[] {yaml, yaml + "httpsProxy: localhost:1\n"}) {
            Path dir = AgentRun.workDir(config);
            Files.write(dir.resolve("app.apk"), new byte[0]);
            AgentRun run = run(dir, "AppiumSession");
            assertEquals(run.toString(), 1, run.exitCode);
            assertTrue(run.toString(), run.output.contains("app upload failed"));
        }
        // This time no app.apk is written, so the run fails before any upload with "Invalid file
        // path".
        AgentRun missing = run(AgentRun.workDir(yaml), "AppiumSession");
        assertEquals(missing.toString(), 1, missing.exitCode);
        assertTrue(missing.toString(), missing.output.contains("Invalid file path"));
    }

    @Test
    public void appiumDriverWithoutAppReachesTheHub() throws Exception {
        // Without an app key the session still reaches the hub, keeping the device name the
        // program set and gaining the config's userName.
        AgentRun run = run(AgentRun.workDir("userName: p-user\naccessKey: p-key\nframework: testng\n"), "AppiumSession");
        assertEquals(run.toString(), 0, run.exitCode);
        JSONObject session = sessions().get(0);
        assertEquals("Google Pixel 7", session.getString("appium:deviceName"));
        assertEquals("p-user", session.getJSONObject("bstack:options").getString("userName"));
    }

    @Test
    public void tunnelStartsOnceAndEverySessionCarriesIt() throws Exception {
        AgentRun run = run(AgentRun.workDir(TWO_PLATFORMS + "browserstackLocal: true\n"), "SeleniumVisit",
                "http://localhost:3000/");
        assertEquals(run.toString(), 0, run.exitCode);
        // The identifier is the text after the tunnel's "started, localIdentifier " log line, up
        // to the next line break of any kind (\R).
        String identifier = run.output.split("\\[local tunnel stand-in\\] started, localIdentifier ")[1].split("\\R")[0];
        // Splitting on the marker and subtracting one counts its occurrences: exactly two, the
        // start line and the stop line, so the tunnel started only once for both children.
        assertEquals(run.toString(), 2, run.output.split("local tunnel stand-in").length - 1);
        assertTrue(run.toString(), run.output.contains("[local tunnel stand-in] stopped, localIdentifier " + identifier));
        assertEquals("[true, true]", options("local").toString());
        // Both sessions carry the identifier the single tunnel logged.
        assertEquals(Collections.nCopies(2, identifier), options("localIdentifier"));
        // With the tunnel on, the localhost URL is not reported as a private address, unlike the
        // run in SeleniumHubIT.
        assertFalse(run.toString(), run.output.contains("is a private address"));
    }
}
