/*
 * What the running JVM was started with: its class path, and the whole command line, so that the
 * agent can start the same program again as a child JVM for each configured platform.
 */
package com.browserstack.config;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;

public class JavaProperties {

  public static String getClassPath() {
    return System.getProperty("java.class.path");
  }

  /** The java binary, the JVM arguments (the agent among them), class path, main class and its arguments. */
  public static String[] getProcessCommandLine() {
    ArrayList<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.add("-cp");
    command.add(getClassPath());
    String[] mainAndArguments = System.getProperty("sun.java.command", "").trim().split("\\s+");
    if (mainAndArguments[0].endsWith(".jar")) {
      command.add("-jar");
    }
    command.addAll(Arrays.asList(mainAndArguments));
    return command.toArray(new String[0]);
  }
}
