/*
 * STAND-IN for the local tunnel library, which cannot be had here. The real library runs a tunnel
 * binary that connects the remote browsers to the user's private network; this replacement only
 * checks the options the agent hands it (the access key is required), keeps them while it runs,
 * and says when it starts and stops. No tunnel is opened.
 */
package com.browserstack.local;

import java.util.HashMap;
import java.util.Map;

public class Local {
    private Map<String, String> options;

    public void start(Map<String, String> options) throws Exception {
        String key = options.get("key");
        if (key == null || key.isEmpty()) {
            throw new Exception("the access key is missing");
        }
        this.options = new HashMap<>(options);
        System.out.println("[local tunnel stand-in] started, localIdentifier " + options.get("localIdentifier"));
    }

    public boolean isRunning() {
        return options != null;
    }

    public void stop() {
        if (isRunning()) {
            System.out.println("[local tunnel stand-in] stopped, localIdentifier " + options.get("localIdentifier"));
            options = null;
        }
    }
}
