/*
 * Prints the agent's configuration singleton as labelled lines, one per fact and one per platform,
 * which the integration tests then search for as plain text.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;

import java.util.TreeMap;

/** The user's program in the child JVM: prints what the agent's configuration holds. */
public class ConfigProbe {
    public static void main(String[] args) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        System.out.println("probe ran");
        System.out.println("userName=" + config.getUserName());
        System.out.println("buildName=" + config.getCapabilities().get("buildName"));
        System.out.println("buildNameYml=" + config.getBuildNameYml());
        // Copying into a TreeMap sorts the keys, so a whole map prints the same way on every run
        // and tests can match it exactly; a missing proxy prints as null.
        System.out.println("proxy=" + (config.getProxySettings() == null ? null : new TreeMap<>(config.getProxySettings())));
        System.out.println("capabilities=" + new TreeMap<>(config.getCapabilities()));
        // Platforms are optional, and a for-each over a null list would throw, so the loop only
        // runs when some are set.
        if (config.getPlatforms() != null) {
            for (Platform p : config.getPlatforms()) {
                System.out.println("platform=" + p.getOs() + "|" + p.getOsVersion() + "|" + p.getBrowser() + "|"
                        + p.getBrowserVersion() + "|" + new TreeMap<>(p.getCapabilities()));
            }
        }
    }
}
