/*
 * The default handler of uncaught exceptions while the agent runs: it records the exception on the
 * configuration, so that the exit event reports it, sends it as a crash report in a test
 * observability session, then hands it on to the handler that was there before, or prints it as
 * the JVM would.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
  private BrowserStackConfig config;
  private Thread.UncaughtExceptionHandler previous;

  public void init(BrowserStackConfig config) {
    this.config = config;
    this.previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    config.setGlobalExceptionMessage(throwable.toString());
    if (config.isTestOpsSession()) {
      FunnelInstrumentation.sendSDKEvent(ObservabilityUtilityMethods.getStackTraceAsString(throwable), true);
    }
    if (previous != null) {
      previous.uncaughtException(thread, throwable);
    } else {
      System.err.print("Exception in thread \"" + thread.getName() + "\" ");
      throwable.printStackTrace(System.err);
    }
  }
}
