/*
 * The agent's configuration, read once per JVM. Values come, in rising precedence, from the YAML
 * file (browserstack.yml in the working directory, or the path in BROWSERSTACK_CONFIG_FILE), from
 * the environment variables named in Constants, and from the -D properties of
 * Constants.CLI_CAPS_TO_CONFIG. Keys that only steer the agent stay out of getCapabilities(); every
 * other key is a capability of the sessions.
 */
package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class BrowserStackConfig {
  private static final Logger logger = LoggerFactory.getLogger(BrowserStackConfig.class);
  /**
   * Built lazily by getInstance; the first call does all file, environment and property reads.
   */
  private static BrowserStackConfig instance;

  /** Keys the agent reads itself, beside Constants.SDK_SPECIFIC_CAPS; none is a capability. */
  private static final List<String> CONFIG_ONLY_KEYS =
      Arrays.asList(
          "userName",
          "accessKey",
          "app",
          "buildIdentifier",
          "localIdentifier",
          "rerunTests",
          "testObservability",
          "browserstackAutomation",
          "customTag");

  /** One table, W3C / bstack:options name first, legacy JSON-wire name second. */
  private static final String[][] W3C_TO_JSON_WIRE = {
    {"userName", "browserstack.user"},
    {"accessKey", "browserstack.key"},
    {"buildName", "build"},
    {"projectName", "project"},
    {"sessionName", "name"},
    {"osVersion", "os_version"},
    {"browserVersion", "browser_version"},
    {"deviceName", "device"},
    {"realMobile", "real_mobile"},
    {"local", "browserstack.local"},
    {"localIdentifier", "browserstack.localIdentifier"},
    {"debug", "browserstack.debug"},
    {"video", "browserstack.video"},
    {"consoleLogs", "browserstack.console"},
    {"networkLogs", "browserstack.networkLogs"},
    {"seleniumLogs", "browserstack.seleniumLogs"},
    {"appiumLogs", "browserstack.appiumLogs"},
    {"deviceLogs", "browserstack.deviceLogs"},
    {"seleniumVersion", "browserstack.selenium_version"},
    {"appiumVersion", "browserstack.appium_version"},
    {"timezone", "browserstack.timezone"},
    {"idleTimeout", "browserstack.idleTimeout"},
    {"geoLocation", "browserstack.geoLocation"},
    {"buildTag", "browserstack.buildTag"},
    {"maskCommands", "browserstack.maskCommands"},
    {"hosts", "browserstack.hosts"}
  };

  /**
   * Merged key/value settings; each source is put after the one before it, so a later put of the
   * same key replaces the earlier value, which is what gives the precedence.
   */
  private final HashMap<String, Object> settings = new HashMap<>();
  /**
   * Filled once at the end of the constructor from settings, minus the agent-only keys; values are
   * copied as they were read, so nested maps and lists stay as they are.
   */
  private final HashMap<String, Object> capabilities = new HashMap<>();
  private final ArrayList<Platform> platforms = new ArrayList<>();
  private HashMap<String, String> appOptions;
  private HashMap<String, String> browserStackLocalOptions;
  private String buildNameYml;
  private String globalExceptionMessage;
  private String seleniumVersion;
  private String appiumVersion;
  private String junit4Version;
  private String junit5Version;
  private String testNGVersion;
  /**
   * Starts true and changes only through setUseW3C.
   */
  private boolean useW3C = true;
  /**
   * Not a list but the running sum of every exit code handed to addExitCode; it starts at 0.
   */
  private Integer exitCodeList = 0;

  public static synchronized BrowserStackConfig getInstance() {
    if (instance == null) {
      instance = new BrowserStackConfig();
    }
    return instance;
  }

  private BrowserStackConfig() {
    Map<String, Object> yaml = readYaml();
    // YAML keys go in first so that environment and -D values, put afterwards, replace them.
    yaml.forEach(this::put);
    // Taken from the YAML alone, before the overrides, so it keeps the file's buildName even when
    // the environment or a property changes buildName in settings.
    buildNameYml = yaml.get("buildName") == null ? null : yaml.get("buildName").toString();

    String[][] envToKey = {
      {Constants.BROWSERSTACK_USERNAME, "userName"},
      {Constants.BROWSERSTACK_ACCESS_KEY, "accessKey"},
      {Constants.BROWSERSTACK_BUILD_NAME, "buildName"},
      {Constants.BROWSERSTACK_PROJECT_NAME, "projectName"},
      {Constants.BROWSERSTACK_BUILD_IDENTIFIER, "buildIdentifier"},
      {Constants.BROWSERSTACK_PARALLELS_PER_PLATFORM, "parallelsPerPlatform"},
      {Constants.BROWSERSTACK_LOCAL, "browserstackLocal"},
      {Constants.BROWSERSTACK_LOCAL_IDENTIFIER, "localIdentifier"},
      {Constants.BROWSERSTACK_APP, "app"},
      {Constants.BROWSERSTACK_RERUN_TESTS, "rerunTests"},
      {Constants.BROWSERSTACK_TEST_OBSERVABILITY, "testObservability"},
      {Constants.BROWSERSTACK_AUTOMATION, "browserstackAutomation"},
      {Constants.HTTP_PROXY, "httpProxy"},
      {Constants.HTTPS_PROXY, "httpsProxy"}
    };
    // Only a set, non-empty variable overrides; an empty one leaves the YAML value in place.
    for (String[] pair : envToKey) {
      String value = System.getenv(pair[0]);
      if (!UtilityMethods.isNullOrEmpty(value)) {
        put(pair[1], value);
      }
    }
    // Each property listed for a key is checked in turn, so when several are set the last one
    // visited wins.
    Constants.CLI_CAPS_TO_CONFIG.forEach(
        (key, properties) ->
            properties.forEach(
                property -> {
                  String value = System.getProperty(property);
                  if (!UtilityMethods.isNullOrEmpty(value)) {
                    put(key, value);
                  }
                }));

    // Runs after all three sources are merged, so an overridden value is what reaches the
    // capabilities.
    settings.forEach(
        (key, value) -> {
          if (!Arrays.asList(Constants.SDK_SPECIFIC_CAPS).contains(key)
              && !CONFIG_ONLY_KEYS.contains(key)) {
            capabilities.put(key, value);
          }
        });
    // Entries that are not maps are skipped; each map is copied because Platform removes its os
    // and browser keys from the map it gets, which leaves the entry in settings unchanged.
    if (settings.get("platforms") instanceof List) {
      for (Object entry : (List<?>) settings.get("platforms")) {
        if (entry instanceof Map) {
          platforms.add(new Platform(new HashMap<>((Map<String, Object>) entry)));
        }
      }
    }
    // If browserStackLocalOptions is present at all, localOptions is ignored, even when
    // browserStackLocalOptions does not hold a map.
    Object localOptions =
        settings.containsKey("browserStackLocalOptions")
            ? settings.get("browserStackLocalOptions")
            : settings.get("localOptions");
    if (localOptions instanceof Map) {
      browserStackLocalOptions = new HashMap<>();
      ((Map<?, ?>) localOptions)
          .forEach((k, v) -> browserStackLocalOptions.put(String.valueOf(k), String.valueOf(v)));
    }
    // A localIdentifier setting from any source replaces one inside the local options, creating
    // the map when none was configured, so LocalFactory then has no need to generate one.
    if (settings.get("localIdentifier") != null) {
      if (browserStackLocalOptions == null) {
        browserStackLocalOptions = new HashMap<>();
      }
      browserStackLocalOptions.put("localIdentifier", settings.get("localIdentifier").toString());
    }
    appOptions = readAppOptions(settings.get("app"));
  }

  /**
   * Returns an empty map when the file is absent, cannot be parsed or has no mapping at its top; a
   * read error is logged, not thrown. A relative path resolves against the working directory.
   */
  private static Map<String, Object> readYaml() {
    String path = System.getenv(Constants.BROWSERSTACK_CONFIG_FILE);
    File file = new File(UtilityMethods.isNullOrEmpty(path) ? "browserstack.yml" : path);
    if (!file.isFile()) {
      return new LinkedHashMap<>();
    }
    try (InputStream in = new FileInputStream(file)) {
      Object loaded = new Yaml().load(in);
      if (loaded instanceof Map) {
        return (Map<String, Object>) loaded;
      }
    } catch (Throwable e) {
      logger.error("Could not read {} - {}", file, e.toString());
    }
    return new LinkedHashMap<>();
  }

  /** "automation" is the -D name of browserstackAutomation. */
  private void put(String key, Object value) {
    settings.put(key.equals("automation") ? "browserstackAutomation" : key, value);
  }

  /**
   * A map value is searched in the order of Constants.SUPPORTED_APP_VALUES, and the first
   * identifier with a non-null value supplies app and appIdentifier, the containsKey check
   * skipping the rest; custom_id is copied when present. A map with no supported identifier gives
   * null even when it holds custom_id. Any other value becomes app alone, with no appIdentifier.
   */
  private static HashMap<String, String> readAppOptions(Object app) {
    if (app == null) {
      return null;
    }
    HashMap<String, String> options = new HashMap<>();
    if (app instanceof Map) {
      Map<?, ?> appMap = (Map<?, ?>) app;
      for (String identifier : Constants.SUPPORTED_APP_VALUES) {
        if (appMap.get(identifier) != null && !options.containsKey("app")) {
          options.put("app", appMap.get(identifier).toString());
          options.put("appIdentifier", identifier);
        }
      }
      if (appMap.get("custom_id") != null) {
        options.put("custom_id", appMap.get("custom_id").toString());
      }
      return options.containsKey("app") ? options : null;
    }
    options.put("app", app.toString());
    return options;
  }

  /**
   * An empty value counts as unset, so every getter built on it returns null rather than "".
   */
  private String getString(String key) {
    Object value = settings.get(key);
    return value == null || value.toString().isEmpty() ? null : value.toString();
  }

  /**
   * Absent keys give the default; a present value is true only if it reads "true" in any case, so
   * "yes" or "1" gives false.
   */
  private boolean getFlag(String key, boolean byDefault) {
    Object value = settings.get(key);
    return value == null ? byDefault : Boolean.parseBoolean(value.toString());
  }

  /**
   * Maps W3C name to legacy name for 24 of the 26 rows; buildName and projectName are left out.
   */
  public static HashMap<String, Object> getJsonWireHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (String[] pair : W3C_TO_JSON_WIRE) {
      if (!pair[0].equals("buildName") && !pair[0].equals("projectName")) {
        map.put(pair[0], pair[1]);
      }
    }
    return map;
  }

  /**
   * The reverse of the table over all 26 rows, legacy name to W3C name, so "build" maps to
   * "buildName".
   */
  public static HashMap<String, String> getW3CHashMap() {
    HashMap<String, String> map = new HashMap<>();
    for (String[] pair : W3C_TO_JSON_WIRE) {
      map.put(pair[1], pair[0]);
    }
    return map;
  }

  public String getUserName() {
    return getString("userName");
  }

  public String getAccessKey() {
    return getString("accessKey");
  }

  public String getLogLevel() {
    return getString("logLevel");
  }

  public String getFramework() {
    return getString("framework");
  }

  public String getBuildIdentifier() {
    return getString("buildIdentifier");
  }

  public String getRerunTests() {
    return getString("rerunTests");
  }

  public String getBuildNameYml() {
    return buildNameYml;
  }

  public String getArchetypeSource() {
    return getString("source");
  }

  /** Read from the class path once: that opens every jar on it. */
  public synchronized String getTestNGVersion() {
    if (testNGVersion == null) {
      testNGVersion = UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "testng");
    }
    return testNGVersion;
  }

  /**
   * True unless browserstackAutomation is set to something other than "true"; the -D name
   * automation arrives here through put.
   */
  public boolean shouldPatch() {
    return getFlag("browserstackAutomation", true);
  }

  public boolean isAutomateSession() {
    return shouldPatch();
  }

  public boolean isTestOpsSession() {
    return getFlag("testObservability", false);
  }

  public boolean isTestOpsAutomateSession() {
    return isTestOpsSession() && isAutomateSession();
  }

  public boolean isOBSSupportedTestNGCucumberSession() {
    return isTestOpsSession() && "cucumber-testng".equalsIgnoreCase(getFramework());
  }

  public boolean getStaticWebDriver() {
    return getFlag("staticWebDriver", false);
  }

  /**
   * Boxed, but getFlag never yields null, so callers always get true or false.
   */
  public Boolean getBrowserstackLocal() {
    return getFlag("browserstackLocal", false);
  }

  public HashMap<String, Object> getCapabilities() {
    return capabilities;
  }

  /**
   * Gives null, not an empty list, when no platform map was configured.
   */
  public ArrayList<Platform> getPlatforms() {
    return platforms.isEmpty() ? null : platforms;
  }

  /**
   * Null when unset, empty or not a number; "abc" is logged and gives null.
   */
  public Integer getNumberOfParallels() {
    String value = getString("parallelsPerPlatform");
    try {
      return value == null ? null : Integer.valueOf(value);
    } catch (NumberFormatException e) {
      logger.error("parallelsPerPlatform is not a number: {}", value);
      return null;
    }
  }

  /** httpsProxy, else httpProxy, as "[scheme://][user:pass@]host[:port]"; null without either. */
  public HashMap<String, Object> getProxySettings() {
    String proxy = getString("httpsProxy") != null ? getString("httpsProxy") : getString("httpProxy");
    if (proxy == null) {
      return null;
    }
    // A value without a scheme is read as http, so "user:pw@host:8080" gives host "host", port
    // "8080", user "user" and password "pw". A value URI.create cannot parse throws
    // IllegalArgumentException from this method.
    URI uri = URI.create(proxy.contains("://") ? proxy : "http://" + proxy);
    HashMap<String, Object> proxySettings = new HashMap<>();
    proxySettings.put("proxyHost", uri.getHost());
    // getPort is -1 when the value names no port; then https gives 443 and any other scheme 80.
    int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
    proxySettings.put("proxyPort", String.valueOf(port));
    if (uri.getUserInfo() != null) {
      // Limit 2 keeps colons inside the password; user info with no colon gives an empty password.
      String[] credentials = uri.getUserInfo().split(":", 2);
      proxySettings.put("proxyUser", credentials[0]);
      proxySettings.put("proxyPass", credentials.length > 1 ? credentials[1] : "");
    }
    return proxySettings;
  }

  /**
   * Never null: a list gives one tag per element, any other value a single tag, and an absent key
   * an empty list.
   */
  public ArrayList<String> getObservabilityCustomTags() {
    ArrayList<String> tags = new ArrayList<>();
    Object customTag = settings.get("customTag");
    if (customTag instanceof List) {
      ((List<?>) customTag).forEach(tag -> tags.add(String.valueOf(tag)));
    } else if (customTag != null) {
      tags.add(customTag.toString());
    }
    return tags;
  }

  /**
   * Null when no app is configured or its map named no supported identifier.
   */
  public HashMap<String, String> getAppOptions() {
    return appOptions;
  }

  public void setAppOptions(HashMap<String, String> appOptions) {
    this.appOptions = appOptions;
  }

  public HashMap<String, String> getBrowserStackLocalOptions() {
    return browserStackLocalOptions;
  }

  public void setBrowserStackLocalOptions(HashMap<String, String> browserStackLocalOptions) {
    this.browserStackLocalOptions = browserStackLocalOptions;
  }

  /**
   * Synchronized with addExitCode, so sums made from the runner threads are read whole.
   */
  public synchronized Integer getExitCodeList() {
    return exitCodeList;
  }

  public synchronized void addExitCode(int exitCode) {
    exitCodeList += exitCode;
  }

  public String getGlobalExceptionMessage() {
    return globalExceptionMessage;
  }

  public void setGlobalExceptionMessage(String globalExceptionMessage) {
    this.globalExceptionMessage = globalExceptionMessage;
  }

  public String getSeleniumVersion() {
    return seleniumVersion;
  }

  public void setSeleniumVersion(String seleniumVersion) {
    this.seleniumVersion = seleniumVersion;
  }

  public String getAppiumVersion() {
    return appiumVersion;
  }

  public void setAppiumVersion(String appiumVersion) {
    this.appiumVersion = appiumVersion;
  }

  public String getJunit4Version() {
    return junit4Version;
  }

  public void setJunit4Version(String junit4Version) {
    this.junit4Version = junit4Version;
  }

  public String getJunit5Version() {
    return junit5Version;
  }

  public void setJunit5Version(String junit5Version) {
    this.junit5Version = junit5Version;
  }

  public boolean getUseW3C() {
    return useW3C;
  }

  public void setUseW3C(boolean useW3C) {
    this.useW3C = useW3C;
  }
}
