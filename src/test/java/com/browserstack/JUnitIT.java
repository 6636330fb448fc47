/*
 * Runs JUnit 4 and JUnit 5 programs under the agent through their console launchers. It checks the
 * executor commands each hub session received and, for JUnit 4, the status updates sent over REST.
 * run builds the YAML from the framework name and adds a two-parallel platform only when an
 * environment is given. sessionsByName folds each session's commands into one string using
 * CucumberIT's helpers.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** JUnit 4 and 5 sessions get their names, annotations and statuses; and JUnit 5 parallel runs. */
public class JUnitIT {
    private static final String PROGRAMS = "com.browserstack.programs.";

    @Before
    public void clearRecords() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
    }

    /**
     * The first element of mainAndArgs is the main class and the rest are its arguments. A
     * non-empty env also adds one platform with parallelsPerPlatform 2, which only the parallel
     * test relies on.
     */
    private static AgentRun run(String framework, Map<String, String> env, String... mainAndArgs) throws Exception {
        String yaml = "userName: junit-user\naccessKey: junit-key\nbuildName: junit-build\nframework: " + framework + "\n";
        String[] args = java.util.Arrays.copyOfRange(mainAndArgs, 1, mainAndArgs.length);
        return AgentRun.run(AgentRun.workDir(yaml + (env.isEmpty() ? "" : "parallelsPerPlatform: 2\nplatforms:\n"
                + "  - {os: Windows, browserName: chrome}\n")), env, StandIn.jvmArgs(), mainAndArgs[0], args);
    }

    /** By session name: the last status and reason each session was given, and its annotations. */
    private static Map<String, String> sessionsByName() throws Exception {
        // Each value reads 'status: reason' followed by ' | data' for every annotate command, in
        // the order received, so assertions use startsWith on a prefix of it.
        Map<String, String> sessions = new HashMap<>();
        for (List<JSONObject> commands : CucumberIT.executorCommands().values()) {
            StringBuilder annotations = new StringBuilder();
            commands.stream().filter(c -> c.getString("action").equals("annotate"))
                    .forEach(c -> annotations.append(" | ").append(c.getJSONObject("arguments").getString("data")));
            sessions.put(CucumberIT.argument(commands, "setSessionName", "name"),
                    CucumberIT.argument(commands, "setSessionStatus", "status") + ": "
                            + CucumberIT.argument(commands, "setSessionStatus", "reason") + annotations);
        }
        return sessions;
    }

    @Test
    public void junit5TestsNameTheirSessionsAndSetTheirStatus() throws Exception {
        AgentRun run = run("junit5", Collections.emptyMap(), "org.junit.platform.console.ConsoleLauncher",
                "--select-class", PROGRAMS + "JUnit5Sessions");
        assertTrue(run.toString(), run.output.contains("1 tests failed"));
        Map<String, String> sessions = sessionsByName();
        // The passing test's reason is empty, so its value runs straight from 'passed: ' into the
        // first annotation.
        assertTrue(sessions.toString(), sessions.get(PROGRAMS + "JUnit5Sessions-passes")
                .startsWith("passed: " + " | " + PROGRAMS + "JUnit5Sessions-passes - Passed"));
        assertTrue(sessions.toString(), sessions.get(PROGRAMS + "JUnit5Sessions-fails").startsWith(
                "failed: values differ ==> expected: <1> but was: <2> | Failed - values differ"));
    }

    @Test
    public void junit4SessionsGetTheirStatusByDriverOrRestApi() throws Exception {
        AgentRun run = run("junit4", Collections.emptyMap(), "org.junit.runner.JUnitCore",
                PROGRAMS + "JUnit4SharedDriver", PROGRAMS + "JUnit4DriverPerMethod");
        // Four tests across the two classes, two of them failing, in the format JUnitCore prints.
        assertTrue(run.toString(), run.output.contains("Tests run: 4,  Failures: 2"));
        Map<String, String> sessions = sessionsByName();
        // The shared-driver session ends up named after its failing method, yet it carries
        // annotations for both methods, the passing one first.
        assertTrue(sessions.toString(), sessions.get(PROGRAMS + "JUnit4SharedDriver-b_fails").startsWith(
                "failed: values differ expected:<1> but was:<2> | a_passes(" + PROGRAMS + "JUnit4SharedDriver) - Passed"
                        + " | Failed - values differ"));

        // Collects PUT requests to the sessions REST path, keyed by path so each session counts
        // once, as 'status: reason'.
        Map<String, String> restStatus = new HashMap<>();
        for (JSONObject put : StandIn.requests("api.browserstack.com", "/automate/sessions/.*")) {
            if (put.getString("method").equals("PUT")) {
                JSONObject body = put.getJSONObject("body");
                restStatus.put(put.getString("path"), body.getString("status") + ": " + body.getString("reason"));
            }
        }
        // Exactly two distinct sessions got a REST status, one passed with an empty reason and one
        // failed.
        assertEquals(restStatus.toString(), 2, restStatus.size());
        assertTrue(restStatus.toString(), restStatus.containsValue("passed: "));
        assertTrue(restStatus.toString(), restStatus.containsValue("failed: values differ expected:<1> but was:<2>"));
    }

    @Test
    public void platformRunWithTwoParallelsRunsTwoClassesAtATime() throws Exception {
        // The non-empty env makes run add the two-parallel platform, and both selected classes
        // must pass.
        AgentRun run = run("junit5", Collections.singletonMap("platformIndex", "0"),
                "org.junit.platform.console.ConsoleLauncher", "--select-class", PROGRAMS + "ParallelClasses$First",
                "--select-class", PROGRAMS + "ParallelClasses$Second");
        assertTrue(run.toString(), run.output.contains("2 tests successful"));
    }
}
