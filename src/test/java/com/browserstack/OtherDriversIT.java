/*
 * Runs small programs under the agent and checks Allure result files, per-thread sessions behind a
 * shared static driver, the CDP endpoint and older browser drivers. Most checks count or read the
 * hub requests that StandIn returns. Each test starts from cleared records and a fresh work
 * directory built from the shared credentials.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Allure results, the static driver, the CDP endpoint and the old drivers. */
public class OtherDriversIT {
    private static final String CONFIG = "userName: x-user\naccessKey: x-key\nframework: testng\n";
    private static final String PLATFORM = "platforms:\n  - {os: Windows, osVersion: '11', browserName: chrome}\n";

    @Before
    public void clearRecords() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
    }

    private static AgentRun run(Path dir, String main, String... args) throws Exception {
        return AgentRun.run(dir, Collections.emptyMap(), StandIn.jvmArgs(), main, args);
    }

    private static List<JSONObject> hub(String path) throws Exception {
        return StandIn.requests("hub.browserstack.com", path);
    }

    @Test
    public void allureResultsCarryThePlatformAndTheThread() throws Exception {
        Path dir = AgentRun.workDir(CONFIG + PLATFORM);
        AgentRun run = run(dir, "org.testng.TestNG", "-testclass", "com.browserstack.programs.AllureCases");
        List<JSONObject> results;
        // Reads only files ending in -result.json and ignores the other files in the folder;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(dir.resolve("allure-results"))) {
            results = files.filter(f -> f.toString().endsWith("-result.json"))
                    .map(f -> new JSONObject(new String(uncheckedRead(f)))).collect(Collectors.toList());
        }
        assertEquals(run.toString(), 2, results.size());
        for (JSONObject result : results) {
            assertEquals("[{\"name\":\"BSPlatform\",\"value\":\"Windows 11 chrome\"}]", result.getJSONArray("parameters").toString());
            // historyId must be 32 hex characters followed by 'main'.
            assertTrue(result.getString("historyId"), result.getString("historyId").matches("[0-9a-f]{32}main"));
        }
    }

    /**
     * Wraps the checked exception so the read can sit inside the stream's map lambda.
     */
    private static byte[] uncheckedRead(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void sharedStaticDriverSendsEachThreadsCallsToItsOwnSession() throws Exception {
        AgentRun run = run(AgentRun.workDir(CONFIG + "staticWebDriver: true\n"), "com.browserstack.programs.OtherDrivers", "static");
        for (String page : new String[] {"one", "two"}) {
            // Splitting on 'opened ' makes element 1 the text after the first occurrence and
            // element 2 the text after the second. The session id runs up to the next space.
            String session = run.output.split("opened ")[page.equals("one") ? 1 : 2].split(" ")[0];
            List<JSONObject> visits = hub("/wd/hub/session/" + session + "/url");
            assertEquals(run.toString(), 1, visits.size());
            assertEquals("https://example.com/" + page, visits.get(0).getJSONObject("body").getString("url"));
        }
        // Three sessions are created on the hub in all, but only the two threads' sessions receive
        // a url.
        assertEquals(3, hub("/wd/hub/session").size());
        assertEquals(2, hub("/wd/hub/session/.*/url").size());
    }

    @Test
    public void cdpEndpointIsTheSessionsOwn() throws Exception {
        AgentRun run = run(AgentRun.workDir(CONFIG + "seleniumCdp: true\n"), "com.browserstack.programs.OtherDrivers", "cdp");
        List<JSONObject> cdp = StandIn.requests("cdp.browserstack.com", ".*");
        assertEquals(run.toString(), 1, cdp.size());
        assertEquals(1, hub("/wd/hub/session").size());
        // Exactly one CDP request and one hub session, and the CDP path must contain a 32-hex
        // session id.
        assertTrue(cdp.get(0).getString("path"), cdp.get(0).getString("path").matches("/session/[0-9a-f]{32}/se/cdp"));
    }

    @Test
    public void safariAndInternetExplorerDriversGoToTheHub() throws Exception {
        AgentRun run = run(AgentRun.workDir(CONFIG), "com.browserstack.programs.OtherDrivers", "old");
        assertEquals(run.toString(), 0, run.exitCode);
        // Reads the browser from each new-session body's first firstMatch entry, in request order,
        // so safari must come before internet explorer.
        List<String> browsers = hub("/wd/hub/session").stream().map(r -> r.getJSONObject("body")
                .getJSONObject("capabilities").getJSONArray("firstMatch").getJSONObject(0).getString("browserName"))
                .collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("safari", "internet explorer"), browsers);
    }
}
