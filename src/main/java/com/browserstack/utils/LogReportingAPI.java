/*
 * The agent's console logger, and the debug output of test observability, which is printed only
 * when the environment variable BROWSERSTACK_OBSERVABILITY_DEBUG is "true".
 */
package com.browserstack.utils;

import com.browserstack.config.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReportingAPI {
  public static final Logger CONSOLE_LOGGER = LoggerFactory.getLogger("BrowserStack");

  /** Prints {@code message} when observability debugging is on, or always when {@code force}. */
  public static void observabilityDebug(String message, boolean force, boolean isError) {
    if (!force && !"true".equalsIgnoreCase(System.getenv(Constants.BROWSERSTACK_OBSERVABILITY_DEBUG))) {
      return;
    }
    if (isError) {
      CONSOLE_LOGGER.error(message);
    } else {
      CONSOLE_LOGGER.info(message);
    }
  }
}
