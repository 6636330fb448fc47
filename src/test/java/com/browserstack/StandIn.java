/*
 * Starts the recording service once per test JVM with the single-file Java source launcher and
 * waits for it to write jvm.args. jvmArgs() returns those arguments for each child JVM. clear()
 * empties the JSON-lines record file between tests, and requests() reads it back whole on every
 * call, filtered by host and path.
 */
package com.browserstack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/** The stand-in service, started once for the tests with the README's command, and what it recorded. */
final class StandIn {
    static final Path DIR = Paths.get("target", "stand-in").toAbsolutePath();
    /**
     * One JSON object per line, each with host, path, method, scheme and body fields read by the
     * tests.
     */
    private static final Path REQUESTS = DIR.resolve("requests.jsonl");
    private static Process process;

    /**
     * synchronized with the static process makes the service start only once however many tests
     * call this. The stale jvm.args is deleted first so the wait loop cannot pass on an old file.
     * The loop polls every 100 ms up to 600 times, about 60 seconds, and fails at once if the
     * process dies; if the file still never appears, readAllBytes throws. The file is split on
     * single spaces, so an argument containing a space would come back in pieces.
     */
    static synchronized List<String> jvmArgs() throws Exception {
        if (process == null) {
            Files.deleteIfExists(DIR.resolve("jvm.args"));
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "-cp", System.getProperty("child.classpath"),
                    "stubs/service/StandInService.java", DIR.toString()).inheritIO().start();
            // The shutdown hook stops the service when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 600 && !Files.exists(DIR.resolve("jvm.args")); i++) {
                if (!process.isAlive()) {
                    throw new AssertionError("the stand-in service did not start");
                }
                Thread.sleep(100);
            }
        }
        return Arrays.asList(new String(Files.readAllBytes(DIR.resolve("jvm.args")), StandardCharsets.UTF_8).split(" "));
    }

    static void clear() throws Exception {
        // Writing zero bytes truncates the file, or creates it if it is missing.
        Files.write(REQUESTS, new byte[0]);
    }

    static List<JSONObject> requests(String host, String path) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (String line : Files.readAllLines(REQUESTS, StandardCharsets.UTF_8)) {
            all.add(new JSONObject(line));
        }
        // host must match exactly, while path is a regular expression that must match the whole
        // recorded path.
        return all.stream().filter(r -> r.getString("host").equals(host) && r.getString("path").matches(path))
                .collect(Collectors.toList());
    }
}
