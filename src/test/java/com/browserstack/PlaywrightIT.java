package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

/** Playwright browsers go to the service's Playwright endpoint, and each page reports its test. */
public class PlaywrightIT {
    /**
     * Used both to select the class for the launcher and as the prefix of the reported test names
     * checked at the end.
     */
    private static final String CLASS = "com.browserstack.programs.PlaywrightPages";

    @Test
    public void pagesRunOnThePlaywrightEndpointAndReportTheirTests() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
        Map<String, String> env = new HashMap<>();
        env.put("platformIndex", "0");
        // PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD stops Playwright from downloading browsers, and
        // NODE_EXTRA_CA_CERTS makes Node trust the certificate in StandIn's PEM file.
        env.put("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1");
        env.put("NODE_EXTRA_CA_CERTS", StandIn.DIR.resolve("stand-in.pem").toString());
        // the Playwright driver is a Node process: it finds the endpoint through the system's hosts file
        Path hosts = Paths.get("/etc/hosts");
        // The original bytes are kept so the finally block restores the hosts file even when the
        // run throws; writing it needs permission to change /etc/hosts.
        byte[] original = Files.readAllBytes(hosts);
        AgentRun run;
        try {
            Files.write(hosts, (new String(original, StandardCharsets.UTF_8) + "\n127.0.0.2 cdp.browserstack.com\n")
                    .getBytes(StandardCharsets.UTF_8));
            run = AgentRun.run(AgentRun.workDir("userName: pw-user\naccessKey: pw-key\nframework: junit5\n"
                    + "buildName: pw-build\nplatforms:\n  - {os: Windows, osVersion: '11', browserName: chrome}\n"),
                    env, StandIn.jvmArgs(), "org.junit.platform.console.ConsoleLauncher", "--select-class", CLASS);
        } finally {
            Files.write(hosts, original);
        }
        // One "loaded Local page" line per test method, two in all.
        assertEquals(run.toString(), 2, run.output.split("loaded Local page").length - 1);
        assertTrue(run.toString(), run.output.contains("1 tests failed"));

        List<JSONObject> connections = StandIn.requests("cdp.browserstack.com", "/playwright");
        // One connection per test, each recorded with the capabilities as its body.
        assertEquals(2, connections.size());
        for (JSONObject connection : connections) {
            JSONObject caps = connection.getJSONObject("body");
            assertEquals("pw-user", caps.getString("browserstack.username"));
            assertEquals("pw-key", caps.getString("browserstack.accessKey"));
            assertEquals("pw-build", caps.getString("buildName"));
            assertEquals("Windows", caps.getString("os"));
            assertEquals("chrome", caps.getString("browser"));
        }
        // Executor requests are grouped by their connection id so each browser's commands are
        // checked on their own.
        Map<String, List<JSONObject>> commands = StandIn.requests("cdp.browserstack.com", "/playwright/executor")
                .stream().collect(Collectors.groupingBy(r -> r.getString("connection"),
                        Collectors.mapping(r -> r.getJSONObject("body"), Collectors.toList())));
        for (List<JSONObject> session : commands.values()) {
            assertTrue(session.toString(), session.stream().anyMatch(c -> c.getString("action").equals("annotate")));
        }
        // The expected strings are "status: reason", empty after "passed: " and the assertion
        // message after "failed: ", keyed by class name plus " - " plus method.
        Map<String, String> statusByName = CucumberIT.statusByName(commands.values());
        assertEquals("passed: ", statusByName.get(CLASS + " - passes"));
        assertEquals("failed: title differs ==> expected: <Another page> but was: <Local page>",
                statusByName.get(CLASS + " - fails"));
    }
}
