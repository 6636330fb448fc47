/*
 * Runs a Cucumber scenario runner under TestNG with the agent, then reads what reached the hub and
 * the observability collector through StandIn. runCucumber copies the feature and the runner
 * source into a work directory and starts the run. executorCommands, argument and statusByName
 * turn the hub's execute/sync requests into a map from session name to status, and JUnitIT reuses
 * them. Records are cleared before each test, so only the current run's requests are read.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Cucumber-TestNG scenarios name their sessions and set their statuses; test observability for Cucumber-TestNG. */
public class CucumberIT {
    /**
     * This config has a single platform, which the first test selects with platformIndex 0.
     */
    private static final String CONFIG = "userName: cuc-user\naccessKey: cuc-key\nframework: cucumber-testng\n"
            + "buildName: cuc-build\nplatforms:\n  - {os: Windows, osVersion: '11', browserName: chrome}\n";
    private static final String RUNNER = "src/test/java/com/browserstack/programs/CucumberRunner.java";

    @Before
    public void clearRecords() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
    }

    /**
     * Copies the feature and the runner to the same relative paths under dir. Files.copy throws if
     * the target already exists, which is why the second test copies its extra feature under
     * another name.
     */
    static AgentRun runCucumber(Path dir, Map<String, String> env) throws Exception {
        Files.createDirectories(dir.resolve("features"));
        Files.copy(Paths.get("src/test/resources/features/visits.feature"), dir.resolve("features/visits.feature"));
        Files.createDirectories(dir.resolve(RUNNER).getParent());
        Files.copy(Paths.get(RUNNER), dir.resolve(RUNNER));
        return AgentRun.run(dir, env, StandIn.jvmArgs(), "org.testng.TestNG",
                "-testclass", "com.browserstack.programs.CucumberRunner");
    }

    /** The executor commands each hub session received, by session id. */
    static Map<String, List<JSONObject>> executorCommands() throws Exception {
        // Splitting a path like /wd/hub/session/ID/execute/sync on '/' gives '', wd, hub, session,
        // ID, so index 4 is the session id. The script has its 'browserstack_executor:' prefix
        // removed and the rest parsed as JSON, which holds action and arguments.
        return StandIn.requests("hub.browserstack.com", "/wd/hub/session/[^/]+/execute/sync").stream()
                .collect(Collectors.groupingBy(r -> r.getString("path").split("/")[4], Collectors.mapping(
                        r -> new JSONObject(r.getJSONObject("body").getString("script").replace("browserstack_executor:", "")),
                        Collectors.toList())));
    }

    /**
     * reduce keeps the later element, so this returns the argument of the last command with that
     * action, or null if the session never got one.
     */
    static String argument(List<JSONObject> commands, String action, String key) {
        return commands.stream().filter(c -> c.getString("action").equals(action))
                .map(c -> c.getJSONObject("arguments").getString(key)).reduce((a, b) -> b).orElse(null);
    }

    /** Session name to "status: reason", from each session's executor commands. */
    static Map<String, String> statusByName(Iterable<List<JSONObject>> sessions) {
        // Keyed by each session's last name, so two sessions with the same name overwrite each
        // other. A session that never got a status maps to 'null: null'.
        Map<String, String> statuses = new HashMap<>();
        for (List<JSONObject> commands : sessions) {
            statuses.put(argument(commands, "setSessionName", "name"),
                    argument(commands, "setSessionStatus", "status") + ": " + argument(commands, "setSessionStatus", "reason"));
        }
        return statuses;
    }

    @Test
    public void scenariosNameTheirSessionsAndSetTheirStatus() throws Exception {
        Path dir = AgentRun.workDir(CONFIG);
        AgentRun run = runCucumber(dir, Collections.singletonMap("platformIndex", "0"));
        // The feature yields two scenarios, and one of them fails.
        assertTrue(run.toString(), run.output.contains("Total tests run: 2, Passes: 1, Failures: 1"));
        Map<String, String> statusByName = statusByName(executorCommands().values());
        // A passing scenario gets an empty reason, which leaves only the colon and space.
        assertEquals("passed: ", statusByName.get("Open the home page"));
        assertEquals("failed: the page is broken", statusByName.get("Open a page that breaks"));
        // The report name carries the platform index, 0 here.
        assertTrue("the platform run's own report", Files.exists(dir.resolve("target/cucumber_0.json")));
    }

    @Test
    public void observabilityEventsCarryTheScenarioAndRerunsTheListedFeatures() throws Exception {
        Path dir = AgentRun.workDir(CONFIG + "testObservability: true\n");
        Files.createDirectories(dir.resolve("features"));
        Files.copy(Paths.get("src/test/resources/features/visits.feature"), dir.resolve("features/again.feature"));
        // The value starts with the work directory's own name and lists only visits.feature. Of
        // the two copies, only that one's two scenarios run.
        AgentRun run = runCucumber(dir, Collections.singletonMap("BROWSERSTACK_RERUN_TESTS",
                dir.getFileName() + "/features/visits.feature"));
        assertTrue(run.toString(), run.output.contains("Total tests run: 2,"));

        // Flattens every batch body into events and keeps the first finished test run whose result
        // is failed. If there is none, the error carries the run's output.
        JSONObject failed = StandIn.requests("collector-observability.browserstack.com", "/api/v1/batch").stream()
                .flatMap(r -> r.getJSONArray("body").toList().stream()).map(e -> new JSONObject((Map<?, ?>) e))
                .filter(e -> e.getString("event_type").equals("TestRunFinished"))
                .map(e -> e.getJSONObject("test_run")).filter(t -> t.getString("result").equals("failed"))
                .findFirst().orElseThrow(() -> new AssertionError(run.toString()));
        // The outline's name is followed by its example row's values between pipes.
        assertEquals("Open a page that breaks | https://example.org/about |", failed.getString("name"));
        assertEquals("[\"Visits\"]", failed.getJSONArray("scopes").toString());
        assertEquals("[\"@web\",\"@broken\"]", failed.getJSONArray("tags").toString());
        assertEquals("features/visits.feature", failed.getString("file_name"));
        assertEquals("@web @broken\nScenario Outline: Open a page that breaks", failed.getJSONObject("body").getString("code"));
        assertEquals("failed", failed.getJSONObject("meta").getJSONArray("steps").getJSONObject(1).getString("result"));
        assertEquals("java.lang.AssertionError: the page is broken", failed.getString("failure_reason"));
    }
}
