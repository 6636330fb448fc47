/*
 * Launches a child JVM the way a user's run would: the built agent is attached, the main class
 * runs in its own working directory, and the test gets back the exit code and combined output.
 * workDir creates a fresh temporary directory, with a browserstack.yml when YAML is given. run
 * builds the command from the java.home, agent.jar and child.classpath system properties. It
 * strips inherited BrowserStack variables, applies the test's environment, then reads the output
 * and waits for the child to end.
 */
package com.browserstack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a main class in a child JVM with the built agent attached, as a user's test run would. */
final class AgentRun {
    final int exitCode;
    final String output;

    private AgentRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static Path workDir(String yaml) throws Exception {
        Path dir = Files.createTempDirectory("agent-run");
        if (yaml != null) {
            Files.write(dir.resolve("browserstack.yml"), yaml.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    static AgentRun run(Path dir, Map<String, String> env, List<String> jvmArgs, String mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // agent.jar and child.classpath must be set as system properties of the test JVM. Without
        // them the command carries the text "null".
        command.add("-javaagent:" + System.getProperty("agent.jar"));
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(System.getProperty("child.classpath"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Dropping inherited BROWSERSTACK_ variables and platformIndex keeps the developer's own
        // environment out of the config the child reads. env is applied afterwards, so the test's
        // values always win.
        builder.environment().keySet().removeIf(name -> name.startsWith("BROWSERSTACK_") || name.equals("platformIndex"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Output is read until the stream ends, before waitFor. stderr is merged into it, so the
        // child cannot stall on a full pipe.
        byte[] output = readAll(process);
        // On timeout the child is killed and the test fails with whatever output it printed.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("child JVM did not end: " + new String(output, StandardCharsets.UTF_8));
        }
        return new AgentRun(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    private static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = process.getInputStream().read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n" + output;
    }
}
