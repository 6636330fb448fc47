/*
 * Runs the JVM's own command again as a child process for one platform, with the environment
 * that the child's configuration reads (platformIndex, the local tunnel's identifier, the build
 * identifier and the uploaded app), its output inherited; its exit code is added to the sum on
 * the configuration.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(CustomRunner.class);
    private final String[] cmd;
    private final String platformIndex;
    private final String localIdentifier;
    private final String buildIdentifier;
    private final String appUrl;

    public CustomRunner(String[] cmd, String platformIndex, String localIdentifier, String buildIdentifier, String appUrl) {
        this.cmd = cmd;
        this.platformIndex = platformIndex;
        this.localIdentifier = localIdentifier;
        this.buildIdentifier = buildIdentifier;
        this.appUrl = appUrl;
    }

    @Override
    public void run() {
        int exitCode;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd).inheritIO();
            Map<String, String> env = builder.environment();
            env.put("platformIndex", platformIndex);
            putIfGiven(env, Constants.BROWSERSTACK_LOCAL_IDENTIFIER, localIdentifier);
            putIfGiven(env, Constants.BROWSERSTACK_BUILD_IDENTIFIER, buildIdentifier);
            putIfGiven(env, "appUrl", appUrl);
            exitCode = builder.start().waitFor();
        } catch (Throwable e) {
            logger.error("Platform {} run failed - {}", platformIndex, e.toString());
            exitCode = 1;
        }
        BrowserStackConfig.getInstance().addExitCode(exitCode);
    }

    private static void putIfGiven(Map<String, String> env, String name, String value) {
        if (value != null && !value.isEmpty()) {
            env.put(name, value);
        }
    }
}
