/* The Cucumber scenario that runs in the current thread, as its events fill it. */
package com.browserstack.utils;

public class CurrentCucumberDataMap {
  public static final ThreadLocal<CucumberContainer> currentCucumberTestData = new ThreadLocal<>();
}
