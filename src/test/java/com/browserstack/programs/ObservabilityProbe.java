package com.browserstack.programs;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.ObservabilityUtilityMethods;

/** Prints the build facts test observability reads from this JVM's environment and config. */
public class ObservabilityProbe {
    public static void main(String[] args) throws Exception {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // the agent's JSON type is relocated in its jar: read it by name
        System.out.println("ci=" + ObservabilityUtilityMethods.class.getMethod("getCiInfo").invoke(null));
        System.out.println("tags=" + ObservabilityUtilityMethods.getCustomTags(config));
        System.out.println("buildName=" + ObservabilityUtilityMethods.getStaticBuildName(config));
        System.out.println("git=" + ObservabilityUtilityMethods.class.getMethod("getGitInfo").invoke(null));
    }
}
