/*
 * Checks how the agent reads its YAML configuration. Each test starts a run through
 * AgentStartIT.run with the shared credentials block plus one or more settings, and sometimes
 * environment variables. It then searches the captured output for the agent's own messages and for
 * the probe's key=value lines. No state passes between tests, so each run stands alone.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The configuration rules: app forms, proxy, platforms and capabilities. */
public class ConfigRulesIT {
    /**
     * The app line is appended exactly as given, so flow-map forms such as {id: ...} reach the
     * YAML parser unchanged.
     */
    private static AgentRun withApp(String app, Map<String, String> env) throws Exception {
        return AgentStartIT.run(AgentStartIT.CREDENTIALS + "app: " + app + "\n", env);
    }

    @Test
    public void appIsTakenInEachAcceptedForm() throws Exception {
        Map<String, String> none = Collections.emptyMap();
        assertTrue(withApp("bs://plain", none).output.contains("Using app: [bs://plain]"));
        assertTrue(withApp("{id: bs://by-id}", none).output.contains("Using app: [id:bs://by-id]"));
        assertTrue(withApp("{custom_id: MyApp}", none).output.contains("Using app: [custom_id:MyApp]"));
        assertTrue(withApp("{shareable_id: 'team/MyApp'}", none).output.contains("Using app: [shareable_id:team/MyApp]"));
        AgentRun fromEnv = withApp("bs://file", Collections.singletonMap("BROWSERSTACK_APP", "bs://env"));
        assertTrue(fromEnv.toString(), fromEnv.output.contains("Using app: [bs://env]"));
    }

    @Test
    public void missingAppFileFallsBackToCustomIdOrEndsTheRun() throws Exception {
        // The path does not exist. Because a custom_id sits beside it, the agent keeps the path
        // key but takes MyApp as its value.
        AgentRun withCustomId = withApp("{path: /no/such/app.apk, custom_id: MyApp}", Collections.emptyMap());
        assertTrue(withCustomId.toString(), withCustomId.output.contains("Using custom_id as app value"));
        assertTrue(withCustomId.toString(), withCustomId.output.contains("Using app: [path:MyApp]"));

        // With a bare missing path and nothing to fall back on, the agent ends the run before the
        // program starts, so the probe's first line never appears.
        AgentRun without = withApp("/no/such/app.apk", Collections.emptyMap());
        assertTrue(without.toString(), without.output.contains("Invalid file path"));
        assertFalse(without.toString(), without.output.contains("probe ran"));
    }

    @Test
    public void proxySettingsComeFromTheUrl() throws Exception {
        // Both proxies are set, yet the expected map holds only the httpsProxy parts, with its
        // user, password, host and port split into four sorted keys.
        AgentRun withCredentials = AgentStartIT.run(AgentStartIT.CREDENTIALS
                + "httpProxy: http://plain.example:8080\nhttpsProxy: http://user:pw@proxy.example:3128\n",
                Collections.emptyMap());
        assertTrue(withCredentials.toString(), withCredentials.output.contains(
                "proxy={proxyHost=proxy.example, proxyPass=pw, proxyPort=3128, proxyUser=user}"));

        // A bare host from HTTP_PROXY gets port 80 and no credential keys.
        AgentRun fromEnv = AgentStartIT.run(AgentStartIT.CREDENTIALS,
                Collections.singletonMap("HTTP_PROXY", "proxy.example"));
        assertTrue(fromEnv.toString(), fromEnv.output.contains("proxy={proxyHost=proxy.example, proxyPort=80}"));

        AgentRun none = AgentStartIT.run(AgentStartIT.CREDENTIALS, Collections.emptyMap());
        assertTrue(none.toString(), none.output.contains("proxy=null"));
    }

    @Test
    public void platformsKeepTheirOwnCapabilitiesAndSdkKeysAreNoCapabilities() throws Exception {
        AgentRun run = AgentStartIT.run(AgentStartIT.CREDENTIALS + "framework: testng\nbuildName: b\ndebug: true\n"
                + "browserstackLocal: false\nparallelsPerPlatform: 2\napp: bs://x\n"
                + "platforms:\n  - {osVersion: '13.0', browserName: chrome, deviceName: Pixel 7, realMobile: true}\n",
                Collections.emptyMap());
        // osVersion and browserName become platform fields, while deviceName and realMobile stay
        // in the platform's own capabilities; os and browserVersion are unset, so they print as
        // null.
        assertTrue(run.toString(), run.output.contains("platform=null|13.0|chrome|null|{deviceName=Pixel 7, realMobile=true}"));
        // Takes the text after 'capabilities=' up to the end of that line, so the platform line
        // printed later is not searched.
        String capabilities = run.output.split("capabilities=")[1].split("\\R")[0];
        assertTrue(capabilities, capabilities.contains("buildName=b") && capabilities.contains("debug=true"));
        assertTrue(capabilities, capabilities.contains("browserstackSDK=testng-javaagent/1.0.0"));
        // None of the listed SDK keys may appear among the session capabilities; app is searched
        // as 'app=' with its value separator.
        for (String sdkKey : new String[] {"platforms", "framework", "browserstackLocal", "parallelsPerPlatform",
                "app=", "userName", "accessKey"}) {
            assertFalse(sdkKey + " in " + capabilities, capabilities.contains(sdkKey));
        }
        assertEquals(run.toString(), 0, run.exitCode);
    }
}
