/*
 * Runs a TestNG program with the agent inside a fresh git repository. It checks the build, the
 * batched events, the screenshots and the final stop request that reach the observability
 * collector through StandIn. runTestNg can copy the test source, commits everything so git facts
 * exist, then launches TestNG. batchedEvents flattens every batch, and run picks one test or hook
 * run by event type and name. Other tests run ObservabilityProbe with no JVM arguments and parse
 * its output lines into a JSON object.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Test observability for TestNG, through the agent's listener, against the stand-in collector. */
public class ObservabilityIT {
    private static final String COLLECTOR = "collector-observability.browserstack.com";
    private static final String CONFIG = "userName: obs-user\naccessKey: obs-key\nframework: testng\n"
            + "buildName: obs-build\nprojectName: obs-project\ncustomTag: nightly\n"
            + "platforms:\n  - {os: Windows, osVersion: '11', browserName: chrome, browserVersion: latest}\n";
    private static final String SOURCE = "src/test/java/com/browserstack/programs/ObservedTests.java";

    @Before
    public void clearRecords() throws Exception {
        StandIn.jvmArgs();
        StandIn.clear();
    }

    /**
     * Without the source copied, the tests still run but have no file to point at. The commit
     * happens either way, so the repository always has a branch and a sha.
     */
    private static AgentRun runTestNg(String yaml, Map<String, String> env, boolean withSource) throws Exception {
        Path dir = AgentRun.workDir(yaml);
        if (withSource) {
            Files.createDirectories(dir.resolve(SOURCE).getParent());
            Files.copy(Paths.get(SOURCE), dir.resolve(SOURCE));
        }
        // Order matters: init, stage everything in dir including whatever workDir wrote, then
        // commit only what was staged.
        try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
            git.add().addFilepattern(".").call();
            commit(git);
        }
        return AgentRun.run(dir, env, StandIn.jvmArgs(), "org.testng.TestNG",
                "-testclass", "com.browserstack.programs.ObservedTests");
    }

    /** Commits what the index holds as "first" and returns the commit's sha. */
    private static String commit(Git git) throws Exception {
        // getName returns the commit's 40-character hex sha, which tests compare with what the
        // agent reports.
        return git.commit().setMessage("first").setAuthor("Dev", "dev@example.com").setCommitter("Dev", "dev@example.com")
                .call().getName();
    }

    /**
     * Each batch body is a JSON array of events; these are concatenated in the order the requests
     * are returned.
     */
    private static List<JSONObject> batchedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : StandIn.requests(COLLECTOR, "/api/v1/batch")) {
            JSONArray body = batch.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                events.add(body.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * Test events carry test_run and hook events carry hook_run. optString turns a missing name
     * into an empty string, and a name that is not found fails with every event listed.
     */
    private static JSONObject run(List<JSONObject> events, String type, String name) {
        return events.stream().filter(e -> e.getString("event_type").equals(type))
                .map(e -> e.has("test_run") ? e.getJSONObject("test_run") : e.getJSONObject("hook_run"))
                .filter(r -> r.optString("name").equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type + " " + name + " in " + events));
    }

    @Test
    public void testNgRunReachesTheCollector() throws Exception {
        Map<String, String> env = new HashMap<>();
        // These CI variables make the build report a CI name. CUSTOM_TAG comes ahead of the YAML
        // customTag in the tags array.
        env.put("JENKINS_URL", "http://ci.example/");
        env.put("BUILD_URL", "http://ci.example/job/7");
        env.put("CUSTOM_TAG", "from-env");
        AgentRun run = runTestNg(CONFIG + "testObservability: true\n", env, true);
        // Seven runs: four pass, one fails and two are skipped, which matches the per-name results
        // checked below.
        assertTrue(run.toString(), run.output.contains("Total tests run: 7, Passes: 4, Failures: 1, Skips: 2"));

        JSONObject build = StandIn.requests(COLLECTOR, "/api/v1/builds").get(0).getJSONObject("body");
        assertEquals("obs-build", build.getString("name"));
        assertEquals("obs-project", build.getString("project_name"));
        assertEquals("master", build.getJSONObject("version_control").getString("branch"));
        // A full git sha is 40 hex characters.
        assertEquals(40, build.getJSONObject("version_control").getString("sha").length());
        assertEquals("Jenkins", build.getJSONObject("ci_info").getString("name"));
        assertEquals("[\"from-env\",\"nightly\"]", build.getJSONArray("tags").toString());
        assertEquals("TestNG", build.getJSONObject("observability_version").getString("frameworkName"));
        assertEquals("7.5.1", build.getJSONObject("observability_version").getString("frameworkVersion"));
        assertTrue(build.getJSONObject("host_info").has("hostname"));

        List<JSONObject> events = batchedEvents();
        JSONObject passed = run(events, "TestRunFinished", "passes");
        assertEquals("passed", passed.getString("result"));
        assertEquals("[\"smoke\"]", passed.getJSONArray("tags").toString());
        assertEquals(SOURCE, passed.getString("vc_filepath"));
        JSONObject failed = run(events, "TestRunFinished", "fails");
        assertEquals("failed", failed.getString("result"));
        assertEquals("AssertionError", failed.getString("failure_type"));
        assertTrue(failed.getJSONArray("failure").getJSONObject(0).getJSONArray("backtrace").getString(0)
                .contains("numbers differ"));
        assertEquals("skipped", run(events, "TestRunFinished", "skips").getString("result"));
        // A disabled method is reported as skipped, under its name followed by the enabled
        // attribute in brackets.
        assertEquals("skipped", run(events, "TestRunFinished", "disabled [ enabled = false ]").getString("result"));
        // Data-provider rows are named by the method plus the row's values in parentheses. A null
        // value prints as null, and the parameters are kept as strings, giving ["null","3"].
        run(events, "TestRunStarted", "withRows (a, 1)");
        assertEquals("passed", run(events, "TestRunFinished", "withRows (b, 2)").getString("result"));
        assertEquals("[\"null\",\"3\"]", run(events, "TestRunFinished", "withRows (null, 3)").getJSONObject("meta")
                .getJSONArray("data_provider_parameters").toString());
        assertEquals("skipped", run(events, "TestRunFinished", "marksItselfSkipped").getString("result"));

        // The before-method hook's test_run_id must equal the uuid of some started test run, which
        // ties the hook to a test.
        JSONObject hook = run(events, "HookRunFinished", "prepare");
        assertEquals("BEFORE_METHOD", hook.getString("hook_type"));
        List<String> testIds = events.stream().filter(e -> e.getString("event_type").equals("TestRunStarted"))
                .map(e -> e.getJSONObject("test_run").getString("uuid")).collect(Collectors.toList());
        assertTrue(hook.toString(), testIds.contains(hook.getString("test_run_id")));

        // The first session-created event shares the passing test's uuid, and its session id must
        // match the last path segment of the first hub session request.
        JSONObject platform = events.stream().filter(e -> e.getString("event_type").equals("CBTSessionCreated"))
                .findFirst().orElseThrow(AssertionError::new).getJSONObject("test_run");
        assertEquals(passed.getString("uuid"), platform.getString("uuid"));
        String sessionId = StandIn.requests("hub.browserstack.com", "/wd/hub/session/[^/]+").get(0).getString("path")
                .replaceAll(".*/", "");
        assertEquals(sessionId, platform.getJSONObject("integrations").getJSONObject("browserstack").getString("session_id"));
        // The first log of the first screenshot upload belongs to the passing test.
        JSONObject screenshot = StandIn.requests(COLLECTOR, "/api/v1/screenshots").get(0).getJSONArray("body")
                .getJSONObject(0).getJSONArray("logs").getJSONObject(0);
        assertEquals(passed.getString("uuid"), screenshot.getString("test_run_uuid"));

        List<JSONObject> collector = StandIn.requests(COLLECTOR, ".*");
        // Splitting a path shaped /a/b/c/ID/stop on '/' puts ID at index 4. The last collector
        // request of all must be that stop, so nothing is sent after it.
        String hashedId = collector.stream().filter(r -> r.getString("path").endsWith("/stop")).findFirst()
                .orElseThrow(AssertionError::new).getString("path").split("/")[4];
        assertTrue(collector.get(collector.size() - 1).getString("path").endsWith(hashedId + "/stop"));
    }

    @Test
    public void withoutTheTestSourceOrASuiteFileTestsAreStillReported() throws Exception {
        runTestNg(CONFIG + "testObservability: true\n", Collections.emptyMap(), false);
        JSONObject passed = run(batchedEvents(), "TestRunFinished", "passes");
        assertEquals("passed", passed.getString("result"));
        // Without the source, the event still arrives but its file_name is JSON null.
        assertTrue(passed.toString(), passed.isNull("file_name"));
    }

    @Test
    public void withoutObservabilityNothingReachesTheCollector() throws Exception {
        AgentRun run = runTestNg(CONFIG, Collections.emptyMap(), true);
        assertTrue(run.toString(), run.output.contains("Total tests run: 7"));
        // With testObservability unset, no request of any path reaches the collector host.
        assertEquals(Collections.emptyList(), StandIn.requests(COLLECTOR, ".*"));
    }

    @Test
    public void refusedBuildPrintsTheServiceMessage() throws Exception {
        // The same user runs with two different access keys, one after the other. The second run's
        // output must carry the invalid-key message.
        String yaml = "userName: refused-user\naccessKey: %s\ntestObservability: true\n";
        AgentRun.run(AgentRun.workDir(String.format(yaml, "first-key")), Collections.emptyMap(), StandIn.jvmArgs(),
                AgentStartIT.PROBE);
        AgentRun run = AgentRun.run(AgentRun.workDir(String.format(yaml, "other-key")), Collections.emptyMap(),
                StandIn.jvmArgs(), AgentStartIT.PROBE);
        assertTrue(run.toString(), run.output.contains("Invalid access key for user refused-user"));
    }

    private static JSONObject probe(Map<String, String> env, String yaml) throws Exception {
        return probe(env, AgentRun.workDir("userName: u\naccessKey: k\n" + yaml));
    }

    /**
     * Keeps only lines that start with ci=, tags=, buildName= or git=, splitting each at its first
     * '=' so the value may contain more. Values stay strings, and callers parse JSON ones again.
     */
    private static JSONObject probe(Map<String, String> env, Path dir) throws Exception {
        AgentRun run = AgentRun.run(dir, env, Collections.emptyList(), "com.browserstack.programs.ObservabilityProbe");
        JSONObject facts = new JSONObject();
        for (String line : run.output.split("\\R")) {
            if (line.matches("^(ci|tags|buildName|git)=.*")) {
                facts.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return facts;
    }

    @Test
    public void gitInfoHoldsTheCommitOnADetachedHeadAndNoShaBeforeTheFirstCommit() throws Exception {
        Path dir = AgentRun.workDir("userName: u\naccessKey: k\n");
        String sha;
        // The first probe runs before any commit: on an unborn branch the git info has the branch
        // but no sha. Checking out the commit's sha then detaches HEAD, and the second probe must
        // still report that commit and its message.
        try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
            JSONObject unborn = new JSONObject(probe(Collections.emptyMap(), dir).getString("git"));
            assertEquals("master", unborn.getString("branch"));
            assertFalse(unborn.toString(), unborn.has("sha"));
            sha = commit(git);
            git.checkout().setName(sha).call();
        }
        JSONObject detached = new JSONObject(probe(Collections.emptyMap(), dir).getString("git"));
        assertEquals(sha, detached.getString("sha"));
        assertEquals("first", detached.getString("commit_message"));
    }

    @Test
    public void ciInfoTagsAndBuildNameComeFromTheEnvironment() throws Exception {
        // CUSTOM_TAG and the numbered CUSTOM_TAG_n come first, then the YAML list. CUSTOM_TAG_X
        // has no number and CUSTOM_TAG_3 is empty, so both are dropped. The legacy build key wins
        // over buildName.
        Map<String, String> env = new HashMap<>();
        env.put("CI", "true");
        env.put("CIRCLECI", "true");
        env.put("CIRCLE_JOB", "unit");
        env.put("CUSTOM_TAG", "one");
        env.put("CUSTOM_TAG_2", "two");
        env.put("CUSTOM_TAG_X", "not a tag");
        env.put("CUSTOM_TAG_3", "");
        JSONObject circle = probe(env, "customTag: [three, four]\nbuildName: plain\nbuild: legacy\n");
        assertEquals("CircleCI", new JSONObject(circle.getString("ci")).getString("name"));
        assertEquals("unit", new JSONObject(circle.getString("ci")).getString("job_name"));
        assertEquals("[one, two, three, four]", circle.getString("tags"));
        assertEquals("legacy", circle.getString("buildName"));

        // The YAML buildName is kept even though BROWSERSTACK_BUILD_NAME is set alongside the
        // plugin flag.
        Map<String, String> jenkins = new HashMap<>();
        jenkins.put("JENKINS_HOME", "/var/jenkins");
        jenkins.put("BUILD_NUMBER", "41");
        jenkins.put("BROWSERSTACK_PLUGIN_INVOKED", "true");
        jenkins.put("BUILD_TAG", "jenkins-job-41");
        jenkins.put("BROWSERSTACK_BUILD_NAME", "jenkins-job-41");
        JSONObject plugin = probe(jenkins, "buildName: from-yaml\n");
        assertEquals("41", new JSONObject(plugin.getString("ci")).getString("build_number"));
        assertEquals("from-yaml", plugin.getString("buildName"));

        Map<String, String> vsts = new HashMap<>();
        vsts.put("TF_BUILD", "True");
        vsts.put("SYSTEM_TEAMFOUNDATIONSERVERURI", "https://dev.example/");
        vsts.put("SYSTEM_TEAMPROJECTID", "p1");
        // build_url is the server URI, which ends in a slash, followed directly by the project id
        // p1.
        assertEquals("https://dev.example/p1", new JSONObject(probe(vsts, "").getString("ci")).getString("build_url"));

        // CI=true alone gives an empty ci object and no tags, and the build name falls back to one
        // starting with agent-run.
        JSONObject none = probe(Collections.singletonMap("CI", "true"), "");
        assertEquals("{}", none.getString("ci"));
        assertEquals("[]", none.getString("tags"));
        assertTrue(none.getString("buildName").startsWith("agent-run"));
    }
}
