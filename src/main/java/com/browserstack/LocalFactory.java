/*
 * Starts the local tunnel once per run with the configured options, giving it a generated
 * localIdentifier when the options hold none, and stops it at JVM exit.
 */
package com.browserstack;

import com.browserstack.local.Local;
import com.browserstack.utils.BrowserStackSDKException;

import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFactory {
    private static final Logger logger = LoggerFactory.getLogger(LocalFactory.class);
    /**
     * Set once by createInstance and never reset; getInstance returns null until a start has
     * succeeded.
     */
    private static LocalFactory instance;
    private final Local local = new Local();
    private final String localIdentifier;

    private LocalFactory(HashMap<String, String> options) throws BrowserStackSDKException {
        // A localIdentifier the caller supplied is kept; otherwise a random UUID is written into
        // the caller's own map, so the caller's options hold it afterwards too.
        options.putIfAbsent("localIdentifier", UUID.randomUUID().toString());
        localIdentifier = options.get("localIdentifier");
        try {
            local.start(options);
        } catch (Exception e) {
            throw new BrowserStackSDKException("Could not start BrowserStack Local - " + e.getMessage());
        }
        logger.info("BrowserStack Local started with localIdentifier {}", localIdentifier);
        // Registered only after start returned, so a tunnel that failed to start gets no stop
        // hook.
        Runtime.getRuntime().addShutdownHook(new Thread(local::stop));
    }

    /**
     * Synchronized so concurrent callers start one tunnel; later calls ignore their options, and a
     * failed start leaves instance null so the next call tries again.
     */
    public static synchronized void createInstance(HashMap<String, String> options) throws BrowserStackSDKException {
        if (instance == null) {
            instance = new LocalFactory(options);
        }
    }

    public static LocalFactory getInstance() {
        return instance;
    }

    public String getLocalIdentifier() {
        return localIdentifier;
    }
}
