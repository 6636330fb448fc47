/*
 * Integration tests that run ConfigProbe under the agent through AgentRun, each in a fresh
 * temporary directory with its own browserstack.yml and environment. They check startup with a
 * full config, the stop without credentials, a disabled agent, the debug log level, and which
 * source wins among the file, environment variables and -D properties. The assertions rely on the
 * probe printing "probe ran" and key=value lines, and on the agent's console lines.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Start: the agent reads and validates the config, then lets the user's program run. */
public class AgentStartIT {
    /**
     * Credentials given in the file. Tests append further YAML keys after them.
     */
    static final String CREDENTIALS = "userName: file-user\naccessKey: file-key\n";
    static final String PROBE = "com.browserstack.ConfigProbe";

    /**
     * The probe gets no program arguments. jvmArgs go before -cp, so they can set system
     * properties for the agent.
     */
    static AgentRun run(String yaml, Map<String, String> env, String... jvmArgs) throws Exception {
        return AgentRun.run(AgentRun.workDir(yaml), env, Arrays.asList(jvmArgs), PROBE);
    }

    @Test
    public void startsWithTheConfigAndRunsTheProgramToItsEnd() throws Exception {
        AgentRun run = run(CREDENTIALS + "framework: testng\nbuildName: build-1\nplatforms:\n"
                + "  - {os: Windows, osVersion: 11, browserName: chrome, browserVersion: latest}\n"
                + "  - {os: OS X, osVersion: Ventura, browserName: safari}\n", Collections.emptyMap());
        assertEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.toString(), run.output.contains("Framework set to testng"));
        assertTrue(run.toString(), run.output.contains("probe ran"));
        // "JavaAgent Version" is logged at debug, so its absence shows that the default level
        // stays INFO.
        assertFalse("debug lines stay hidden at the default level", run.output.contains("JavaAgent Version"));
    }

    @Test
    public void withoutCredentialsTheRunStops() throws Exception {
        AgentRun run = run(null, Collections.emptyMap());
        // Exit code 1 together with no "probe ran" shows the agent ends the JVM before the probe's
        // main is reached.
        assertEquals(run.toString(), 1, run.exitCode);
        assertTrue(run.toString(), run.output.contains("Empty userName or accessKey"));
        assertFalse(run.toString(), run.output.contains("probe ran"));
    }

    @Test
    public void disabledAgentDoesNothing() throws Exception {
        AgentRun run = run(null, Collections.singletonMap("BROWSERSTACK_PLUGIN_SDK_ENABLED", "false"));
        assertEquals(run.toString(), 0, run.exitCode);
        // The probe's line comes first, so the disabled agent printed nothing before it.
        assertEquals("probe ran", run.output.split("\n")[0].trim());
    }

    @Test
    public void logLevelDebugShowsTheDebugLines() throws Exception {
        AgentRun run = run(CREDENTIALS + "logLevel: debug\n", Collections.emptyMap());
        assertTrue(run.toString(), run.output.contains("[DEBUG] [BrowserStackJavaAgent] JavaAgent Version 1.0.0"));
    }

    @Test
    public void environmentOverridesTheFileAndPropertiesOverrideBoth() throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("BROWSERSTACK_USERNAME", "env-user");
        env.put("BROWSERSTACK_BUILD_NAME", "env-build");
        env.put("BROWSERSTACK_PROJECT_NAME", "env-project");
        // userName and projectName come from the environment over the file. buildName comes from
        // the -D property over both the environment and the file. buildNameYml shows the file's
        // own value is still readable.
        AgentRun run = run(CREDENTIALS + "buildName: file-build\nprojectName: file-project\n", env,
                "-Dbrowserstack.buildName=cli-build");
        // \R splits on any line break, so whole-line matches also hold for CRLF output.
        List<String> lines = Arrays.asList(run.output.split("\\R"));
        assertTrue(run.toString(), lines.contains("userName=env-user"));
        assertTrue(run.toString(), lines.contains("buildName=cli-build"));
        assertTrue(run.toString(), lines.contains("buildNameYml=file-build"));
        assertTrue(run.toString(), run.output.contains("projectName=env-project"));
    }
}
