/* The drivers and Playwright pages of the running tests, one per thread, keyed by thread id. */
package com.browserstack.utils;

import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Three static maps shared by every thread, keyed by the caller's thread id. ConcurrentHashMap
 * lets test threads register at the same time. The getters hand out the live maps themselves, so a
 * caller can read, iterate or remove entries directly.
 */
public class BrowserStackDriverMap {
  private static final Map<Integer, RemoteWebDriver> browserStackDriverMap = new ConcurrentHashMap<>();
  private static final Map<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap =
      new ConcurrentHashMap<>();
  private static final Map<Integer, PlaywrightCurrentPage> playwrightPageMap = new ConcurrentHashMap<>();

  public static Map<Integer, RemoteWebDriver> getBrowserStackDriverMap() {
    return browserStackDriverMap;
  }

  /**
   * put replaces any driver already stored for the same thread id, so a thread that opens a second
   * driver keeps only the latest one. ConcurrentHashMap rejects a null key or value with a
   * NullPointerException.
   */
  public static void addToBrowserStackDriverMap(Integer threadId, RemoteWebDriver driver) {
    browserStackDriverMap.put(threadId, driver);
  }

  public static Map<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
    return testNgCurrentRemoteWebdriverHashMap;
  }

  public static void addToTestNgCurrentRemoteWebdriverHashMap(
      Integer threadId, TestNgCurrentRemoteWebdriver driver) {
    testNgCurrentRemoteWebdriverHashMap.put(threadId, driver);
  }

  public static Map<Integer, PlaywrightCurrentPage> getPlaywrightPageMap() {
    return playwrightPageMap;
  }

  public static void addToPlaywrightPageMap(Integer threadId, PlaywrightCurrentPage page) {
    playwrightPageMap.put(threadId, page);
  }
}
