/*
 * One entry of the configuration's platforms list: os, osVersion, browserName and browserVersion,
 * and every other key of the entry (deviceName, realMobile, ...) as a capability of its own.
 */
package com.browserstack.config;

import java.util.HashMap;

public class Platform {
  private final String os;
  private final String osVersion;
  private final String browser;
  private final String browserVersion;
  private final HashMap<String, Object> capabilities;

  public Platform(HashMap<String, Object> entry) {
    os = take(entry, "os");
    osVersion = take(entry, "osVersion");
    browser = take(entry, "browserName");
    browserVersion = take(entry, "browserVersion");
    capabilities = entry;
  }

  private static String take(HashMap<String, Object> entry, String key) {
    Object value = entry.remove(key);
    return value == null ? null : value.toString();
  }

  public String getOs() {
    return os;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getBrowser() {
    return browser;
  }

  public String getBrowserVersion() {
    return browserVersion;
  }

  public HashMap<String, Object> getCapabilities() {
    return capabilities;
  }
}
