/*
 * Holds the fixed names, message templates, endpoints and lookup tables that the agent's
 * configuration, capability handling and class instrumentation read from one place. Only two
 * initializers do any work, each once when the class loads: the agent version is read from the jar
 * manifest, and the private-address predicate is built by compiling its patterns and OR-ing them
 * together. The string arrays are plain lookup lists, so a membership test depends on exact
 * spelling and case. Several lists share entries, so changing one class or capability name usually
 * means changing it in every list that holds it.
 */
package com.browserstack.config;

import com.browserstack.BrowserStackJavaAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Every member is static final and the class keeps no instance state, so the values are fixed once
 * the class initializer has run.
 */
public final class Constants {
  /**
   * Each key string here has the same text as its constant name, so a lookup by the constant and a
   * lookup by the literal text hit the same entry.
   */
  public static final String BROWSERSTACK_USERNAME = "BROWSERSTACK_USERNAME";
  public static final String BROWSERSTACK_ACCESS_KEY = "BROWSERSTACK_ACCESS_KEY";
  public static final String BROWSERSTACK_BUILD_NAME = "BROWSERSTACK_BUILD_NAME";
  public static final String BROWSERSTACK_PROJECT_NAME = "BROWSERSTACK_PROJECT_NAME";
  public static final String BROWSERSTACK_BUILD_IDENTIFIER = "BROWSERSTACK_BUILD_IDENTIFIER";
  public static final String BROWSERSTACK_PARALLELS_PER_PLATFORM =
      "BROWSERSTACK_PARALLELS_PER_PLATFORM";
  public static final String BROWSERSTACK_LOCAL = "BROWSERSTACK_LOCAL";
  public static final String BROWSERSTACK_LOCAL_IDENTIFIER = "BROWSERSTACK_LOCAL_IDENTIFIER";
  public static final String BROWSERSTACK_APP = "BROWSERSTACK_APP";
  public static final String BROWSERSTACK_RERUN_TESTS = "BROWSERSTACK_RERUN_TESTS";
  public static final String BROWSERSTACK_OBSERVABILITY_DEBUG =
      "BROWSERSTACK_OBSERVABILITY_DEBUG"; // For debug logging

  /**
   * The proxy keys are upper case only, so they never equal lower-case spellings of the same
   * names.
   */
  public static final String HTTP_PROXY = "HTTP_PROXY";
  public static final String HTTPS_PROXY = "HTTPS_PROXY";
  public static final String BROWSERSTACK_TEST_OBSERVABILITY = "BROWSERSTACK_TEST_OBSERVABILITY";
  public static final String BROWSERSTACK_AUTOMATION = "BROWSERSTACK_AUTOMATION";
  public static final String BROWSERSTACK_CONFIG_FILE = "BROWSERSTACK_CONFIG_FILE";
  /**
   * Read from the Implementation-Version attribute of the manifest in the jar that holds the agent
   * class; the standard library returns null when that attribute or manifest is missing, for
   * example when running from unpacked classes, so readers of this field must handle null.
   */
  public static final String JAVAAGENT_VERSION =
      BrowserStackJavaAgent.class.getPackage().getImplementationVersion();
  /**
   * The same hub address in two schemes; the two constants differ only in their scheme prefix.
   */
  public static final String HTTPS_HUB_URL = "https://hub.browserstack.com/wd/hub";
  public static final String HTTP_HUB_URL = "http://hub.browserstack.com/wd/hub";
  public static final String OBSERVABILITY_API_URL =
      "https://collector-observability.browserstack.com";
  /**
   * A relative path with no leading slash, so whoever joins it to the base address above must add
   * the separator; FUNNEL_INSTRUMENTATION_API_URL has the same form and pairs with
   * BROWSERSTACK_API_URL.
   */
  public static final String OBSERVABILITY_ANALYTICS_URL = "api/v1/analytics";
  public static final String OBSERVABILITY_ANALYTICS_TAG =
      "Observability_Crash_Report_Upload";
  /**
   * Ends in an open caps query parameter, so the caller appends the capabilities value right after
   * the equals sign, and any characters that are not legal in a query must be encoded first.
   */
  public static final String PLAYWRIGHT_HUB_URL = "wss://cdp.browserstack.com/playwright?caps=";
  // Build and Session messages
  public static final String BUILD_LINK = "View build on BrowserStack dashboard: %s";
  /**
   * Two %s slots filled in order, the server-side name first and the client-side name second;
   * swapping the arguments swaps the meaning of the warning.
   */
  public static final String BUILD_NAME_WARNING =
      "Server side buildName(%s) is not same as client side buildName(%s)";
  public static final String BUILD_NAME_MISSING =
      "Unable to show build URL, as build capability is not used";
  /**
   * Both error templates take one %s, which receives the failure detail.
   */
  public static final String API_CALL_ERROR = "Execute API call to get build details failed - %s";
  public static final String BUILD_LINK_ERROR = "Get build link failed - %s";
  /**
   * Session templates with one %s just before the .json suffix; the two differ only in the product
   * segment of the path, so the caller picks one by product.
   */
  public static final String AUTOMATE_SESSION_API_URL =
      "https://api.browserstack.com/automate/sessions/%s.json";
  public static final String APP_AUTOMATE_SESSION_API_URL =
      "https://api.browserstack.com/app-automate/sessions/%s.json";
  public static final String BROWSERSTACK_API_URL = "https://api.browserstack.com";
  public static final String FUNNEL_INSTRUMENTATION_API_URL = "sdk/v1/event";
  /**
   * Appium driver classes in slash-separated form; every entry also appears in
   * TRANSFORM_CLASSES_ARRAY.
   */
  public static final String[] APPIUM_OTHER_DRIVERS_CLASS_ARRAY = {
    "io/appium/java_client/ios/IOSDriver",
    "io/appium/java_client/android/AndroidDriver",
    "io/appium/java_client/windows/WindowsDriver",
    "io/appium/java_client/safari/SafariDriver",
    "io/appium/java_client/mac/Mac2Driver",
    "io/appium/java_client/gecko/GeckoDriver"
  };
  /**
   * The full class list, written in the JVM's internal form with slashes for packages and $ for
   * nested classes, which is the form in which class names reach a class-file transformer; a
   * dotted name written here would never equal such a name. Every entry of
   * MODIFY_EXECUTABLE_CLASS, MODIFY_DRIVER_CLASSES and APPIUM_OTHER_DRIVERS_CLASS_ARRAY also
   * appears here, so a class added to one of those lists belongs here too.
   */
  public static final String[] TRANSFORM_CLASSES_ARRAY = {
    "org/openqa/selenium/remote/service/DriverService",
    "org/openqa/selenium/remote/HttpCommandExecutor",
    "org/openqa/selenium/remote/RemoteWebDriver",
    "org/openqa/selenium/chrome/ChromeDriver",
    "org/openqa/selenium/chromium/ChromiumDriver",
    "org/openqa/selenium/firefox/FirefoxDriver",
    "org/openqa/selenium/edge/EdgeDriver",
    "org/openqa/selenium/ie/InternetExplorerDriver",
    "org/openqa/selenium/safari/SafariDriver",
    "org/openqa/selenium/opera/OperaDriver",
    "io/appium/java_client/AppiumDriver",
    "io/appium/java_client/DefaultGenericMobileDriver",
    "io/appium/java_client/ios/IOSDriver",
    "io/appium/java_client/android/AndroidDriver",
    "io/appium/java_client/windows/WindowsDriver",
    "io/appium/java_client/safari/SafariDriver",
    "io/appium/java_client/mac/Mac2Driver",
    "io/appium/java_client/gecko/GeckoDriver",
    "io/appium/java_client/remote/AppiumCommandExecutor",
    "io/cucumber/core/options/PluginOption",
    "org/testng/internal/annotations/DataProviderAnnotation",
    "io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus",
    "io/cucumber/plugin/event/TestSourceRead",
    "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus",
    "org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration",
    "org/apache/maven/surefire/booter/BooterDeserializer",
    "cucumber/runtime/java/JavaHookDefinition",
    "cucumber/runtime/java/Java8HookDefinition",
    "cucumber/runtime/Runtime",
    "org/openqa/selenium/chrome/ChromeDriverService$Builder",
    "org/openqa/selenium/firefox/GeckoDriverService$Builder",
    "org/openqa/selenium/ie/InternetExplorerDriverService$Builder",
    "org/openqa/selenium/edge/EdgeDriverService$Builder",
    "org/openqa/selenium/opera/OperaDriverService$Builder",
    "org/openqa/selenium/safari/SafariDriverService$Builder",
    "org/junit/internal/runners/statements/InvokeMethod",
    "org/junit/internal/runners/model/EachTestNotifier",
    "org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor",
    "org/openqa/selenium/devtools/CdpEndpointFinder",
    "com/microsoft/playwright/impl/BrowserTypeImpl",
    "com/microsoft/playwright/impl/BrowserContextImpl",
    "io/qameta/allure/model/TestResult",
    "io/qameta/allure/AllureLifecycle"
  };
  /**
   * The nested service builder classes, one per browser, each written with $ between the outer
   * class and Builder.
   */
  public static final String[] MODIFY_EXECUTABLE_CLASS = {
    "org/openqa/selenium/chrome/ChromeDriverService$Builder",
    "org/openqa/selenium/firefox/GeckoDriverService$Builder",
    "org/openqa/selenium/ie/InternetExplorerDriverService$Builder",
    "org/openqa/selenium/edge/EdgeDriverService$Builder",
    "org/openqa/selenium/opera/OperaDriverService$Builder",
    "org/openqa/selenium/safari/SafariDriverService$Builder"
  };
  /**
   * Concrete driver classes plus the remote and Appium base drivers; ChromiumDriver is listed as
   * its own entry alongside ChromeDriver and EdgeDriver.
   */
  public static final String[] MODIFY_DRIVER_CLASSES = {
    "org/openqa/selenium/remote/RemoteWebDriver",
    "org/openqa/selenium/chrome/ChromeDriver",
    "org/openqa/selenium/chromium/ChromiumDriver",
    "org/openqa/selenium/firefox/FirefoxDriver",
    "org/openqa/selenium/edge/EdgeDriver",
    "org/openqa/selenium/ie/InternetExplorerDriver",
    "org/openqa/selenium/safari/SafariDriver",
    "org/openqa/selenium/opera/OperaDriver",
    "io/appium/java_client/AppiumDriver"
  };
  /**
   * Framework names are lower case and joined with hyphens, so an exact comparison needs input in
   * that same form; SUPPORTED_OBS_FRAMEWORKS is a subset of this list.
   */
  public static final String[] SUPPORTED_FRAMEWORKS = {
    "testng", "cucumber-testng", "selenide-testng"
  };
  /**
   * Extensions are lower case and have no leading dot, for example "apk" rather than ".APK".
   */
  public static final String[] VALID_APP_EXTENSIONS = {"apk", "aab", "ipa"};
  /**
   * The accepted ways of naming the app: by id, by path, by custom id or by shareable id.
   */
  public static final String[] SUPPORTED_APP_VALUES = {"id", "path", "custom_id", "shareable_id"};
  /**
   * Names mix snake_case and camelCase exactly as written, so a lookup that changes their case
   * misses.
   */
  public static final String[] FUNNEL_EVENT_PARAMS = {
    "referrer",
    "language_framework",
    "language",
    "buildName",
    "buildIdentifier",
    "os",
    "hostname"
  };
  /**
   * Standard W3C capability names plus a few legacy keys such as chromeOptions and safari.options;
   * both spellings acceptSslCerts and acceptSslCert are listed, so either one is recognised.
   */
  public static final String[] SELENIUM_W3C_ALLOWED_CAPS = {
    "acceptInsecureCerts",
    "pageLoadStrategy",
    "proxy",
    "setWindowRect",
    "timeouts",
    "strictFileInteractability",
    "unhandledPromptBehavior",
    "platformName",
    "webSocketUrl",
    "chromeOptions",
    "firefoxOptions",
    "safari.options",
    "acceptSslCerts",
    "acceptSslCert"
  };
  /**
   * Matches a vendor-prefixed capability: one or more word characters or hyphens, then a colon,
   * then anything. "goog:chromeOptions" and "bstack:options" match; "browserName" has no colon and
   * does not; ":x" fails because the prefix needs at least one character; "safari.options" fails
   * because a dot is not a word character.
   */
  public static final String ACCEPTED_W3C_PATTERN = "^[\\w-]+:.*$";

  /**
   * SDK configuration keys kept apart from the session capability lists; none of them appears in
   * BROWSERSTACK_OPTIONS.
   */
  public static final String[] SDK_SPECIFIC_CAPS = {
    "browserstackLocal",
    "browserStackLocalOptions",
    "localOptions",
    "parallelsPerPlatform",
    "platforms",
    "logLevel",
    "httpProxy",
    "httpsProxy",
    "framework",
    "staticWebDriver"
  };
  /**
   * camelCase option names; "acceptInsecureCerts" is in both this list and
   * SELENIUM_W3C_ALLOWED_CAPS, so one capability can match more than one list.
   */
  public static final String[] BROWSERSTACK_OPTIONS =
      new String[] {
        "uploadMedia",
        "userName",
        "accessKey",
        "sessionName",
        "testPriority",
        "buildName",
        "projectName",
        "buildTag",
        "seleniumVersion",
        "browserName",
        "browserVersion",
        "local",
        "os",
        "osVersion",
        "hosts",
        "autoWait",
        "region",
        "timezone",
        "machine",
        "resolution",
        "idleTimeout",
        "deviceOrientation",
        "video",
        "noPageLoadTimeout",
        "bfcache",
        "debug",
        "customScreenshots",
        "customSendKeys",
        "realMobile",
        "noPipeline",
        "checkURL",
        "localIdentifier",
        "acceptCookies",
        "captureCrash",
        "deviceName",
        "appiumVersion",
        "automationVersion",
        "noBlankPolling",
        "maskSendKeys",
        "deviceLogs",
        "deviceId",
        "dedicatedDevice",
        "headerParams",
        "phoneNumber",
        "networkLogs",
        "networkLogsOptions",
        "consoleLogs",
        "useW3C",
        "appiumLogs",
        "enableBiometric",
        "videoV2",
        "midSessionInstallApps",
        "espressoServer",
        "seleniumLogs",
        "seleniumCdp",
        "telemetryLogs",
        "syncTimeWithNTP",
        "geoLocation",
        "gpsLocation",
        "networkProfile",
        "customNetwork",
        "forceChangeJar",
        "xmsJar",
        "xmxJar",
        "maskCommands",
        "maskBasicAuth",
        "wsLocalSupport",
        "disableCorsRestrictions",
        "appVersion",
        "acceptInsecureCerts",
        "resignApp",
        "disableAnimations",
        "canary",
        "firefox",
        "chrome",
        "ie",
        "edge",
        "safari",
        "queue",
        "internal",
        "appStoreConfiguration",
        "enableCameraImageInjection",
        "networkLogsExcludeHosts",
        "networkLogsIncludeHosts",
        "updateAppSettings",
        "reserveDevice",
        "source",
        "sendKeys",
        "enablePasscode",
        "enableAudioInjection",
        "browser",
        "wdioService",
        "browserstackSDK",
        "preventCrossSiteTracking",
        "devicePreferences",
        "enableSim",
        "removeIOSAppSettingsLocalization",
        "hostName",
        "buildIdentifier"
      };
  /**
   * Each browser's options key in its plain form and its prefixed form, so both "chromeOptions"
   * and "goog:chromeOptions" are recognised; Safari's keys are "safariOptions" and
   * "safari.options", with no colon form.
   */
  public static final String[] BROWSER_OPTIONS =
      new String[] {
        "chromeOptions",
        "goog:chromeOptions",
        "firefoxOptions",
        "moz:firefoxOptions",
        "edgeOptions",
        "ms:edgeOptions",
        "ieOptions",
        "se:ieOptions",
        "safariOptions",
        "safari.options"
      };
  /**
   * Appium capability names without any "appium:" prefix, so a prefixed name such as "appium:udid"
   * equals no entry here, although it does match ACCEPTED_W3C_PATTERN; "chromeOptions" appears
   * here as well as in the browser lists.
   */
  public static final String[] APPIUM_ALLOWED_CAPS =
      new String[] {
        "automationName",
        "newCommandTimeout",
        "app",
        "udid",
        "language",
        "locale",
        "orientation",
        "autoWebview",
        "noReset",
        "fullReset",
        "clearSystemFiles",
        "eventTimings",
        "enablePerformanceLogging",
        "otherApps",
        "printPageSourceOnFindFailure",
        "appActivity",
        "appPackage",
        "appWaitActivity",
        "appWaitPackage",
        "appWaitDuration",
        "deviceReadyTimeout",
        "allowTestPackages",
        "androidCoverage",
        "androidCoverageEndIntent",
        "androidDeviceReadyTimeout",
        "adbPort",
        "androidDeviceSocket",
        "androidInstallTimeout",
        "androidInstallPath",
        "avd",
        "avdLaunchTimeout",
        "avdReadyTimeout",
        "avdArgs",
        "useKeystore",
        "keystorePath",
        "keystorePassword",
        "keyAlias",
        "keyPassword",
        "chromedriverExecutable",
        "chromedriverArgs",
        "chromedriverExecutableDir",
        "chromedriverChromeMappingFile",
        "chromedriverUseSystemExecutable",
        "chromedriverPort",
        "chromedriverPorts",
        "chromedriverDisableBuildCheck",
        "autoWebviewTimeout",
        "intentAction",
        "intentCategory",
        "intentFlags",
        "optionalIntentArguments",
        "dontStopAppOnReset",
        "unicodeKeyboard",
        "resetKeyboard",
        "noSign",
        "ignoreUnimportantViews",
        "disableAndroidWatchers",
        "chromeOptions",
        "recreateChromeDriverSessions",
        "nativeWebScreenshot",
        "androidScreenshotPath",
        "networkSpeed",
        "gpsEnabled",
        "isHeadless",
        "adbExecTimeout",
        "localeScript",
        "skipDeviceInitialization",
        "autoGrantPermissions",
        "androidNaturalOrientation",
        "systemPort",
        "remoteAdbHost",
        "skipUnlock",
        "unlockType",
        "unlockKey",
        "autoLaunch",
        "skipLogcatCapture",
        "uninstallOtherPackages",
        "disableWindowAnimation",
        "buildToolsVersion",
        "enforceAppInstall",
        "ensureWebviewsHavePages",
        "webviewDevtoolsPort",
        "enableWebviewDetailsCollection",
        "remoteAppsCacheLimit",
        "calendarFormat",
        "bundleId",
        "launchTimeout",
        "locationServicesEnabled",
        "locationServicesAuthorized",
        "autoAcceptAlerts",
        "autoDismissAlerts",
        "nativeInstrumentsLib",
        "nativeWebTap",
        "safariInitialUrl",
        "safariAllowPopups",
        "safariIgnoreFraudWarning",
        "safariOpenLinksInBackground",
        "keepKeyChains",
        "localizableStringsDir",
        "processArguments",
        "interKeyDelay",
        "showIOSLog",
        "sendKeyStrategy",
        "webkitResponseTimeout",
        "screenshotWaitTimeout",
        "remoteDebugProxy",
        "enableAsyncExecuteFromHttps",
        "skipLogCapture",
        "webkitDebugProxyPort",
        "fullContextList",
        "waitForAppScript",
        "webviewConnectRetries",
        "appName",
        "customSSLCert",
        "tapWithShortPressDuration",
        "scaleFactor",
        "wdaLocalPort",
        "showXcodeLog",
        "iosInstallPause",
        "xcodeConfigFile",
        "keychainPassword",
        "usePrebuiltWDA",
        "preventWDAAttachments",
        "webDriverAgentUrl",
        "keychainPath",
        "useNewWDA",
        "wdaLaunchTimeout",
        "wdaConnectionTimeout",
        "xcodeOrgId",
        "xcodeSigningId",
        "updatedWDABundleId",
        "resetOnSessionStartOnly",
        "commandTimeouts",
        "wdaStartupRetries",
        "wdaStartupRetryInterval",
        "connectHardwareKeyboard",
        "maxTypingFrequency",
        "simpleIsVisibleCheck",
        "useCarthageSsl",
        "shouldUseSingletonTestManager",
        "startIWDP",
        "allowTouchIdEnroll",
        "ignoreHiddenApiPolicyError",
        "mockLocationApp",
        "logcatFormat",
        "logcatFilterSpecs",
        "allowDelayAdb"
      };

  public static final Predicate<String> PRIVATE_DOMAIN_OR_IP_REGEX =
      Stream.of(
              "^localhost$",
              "^bs-local.com$",
              "^127\\.",
              "^10\\.",
              "^172\\.1[6-9]\\.",
              "^172\\.2[0-9]\\.",
              "^172\\.3[0-1]\\.",
              "^192\\.168\\.")
          .map(Pattern::compile)
          .map(Pattern::asPredicate)
          .reduce(Predicate::or)
          .orElse(s -> false);
  /**
   * Observability framework list, a subset of SUPPORTED_FRAMEWORKS.
   */
  public static final String[] SUPPORTED_OBS_FRAMEWORKS = {"testng"};
  /**
   * "observability" is in every product list, and it is the only entry in
   * PRODUCT_IF_NOT_BROWSERSTACK_INFRA.
   */
  public static final String[] AUTOMATE_PRODUCTS = {"automate", "observability"};
  public static final String[] APP_AUTOMATE_PRODUCTS = {"app-automate", "observability"};
  public static final String[] PRODUCT_IF_NOT_BROWSERSTACK_INFRA = {"observability"};
  /**
   * Double-brace initialisation: an anonymous HashMap subclass whose instance initializer fills
   * the map once, when this field is set up. Each config key maps to one or more dotted property
   * names it accepts; for example, parallelsPerPlatform accepts both browserstack.ppp and
   * browserstack.parallelsPerPlatform. The map itself is mutable, so a put anywhere changes it for
   * every reader.
   */
  public static final HashMap<String, List<String>> CLI_CAPS_TO_CONFIG =
      new HashMap<String, List<String>>() {
        {
          // The credentials accept both snake_case and camelCase property spellings.
          put("userName", Arrays.asList("browserstack.user_name", "browserstack.userName"));
          put("accessKey", Arrays.asList("browserstack.access_key", "browserstack.accessKey"));
          put("buildName", Arrays.asList("browserstack.buildName"));
          put("projectName", Arrays.asList("browserstack.projectName"));
          put("buildIdentifier", Arrays.asList("browserstack.buildIdentifier"));
          put(
              "parallelsPerPlatform",
              Arrays.asList("browserstack.ppp", "browserstack.parallelsPerPlatform"));
          put("browserstackLocal", Arrays.asList("browserstack.local"));
          put("localIdentifier", Arrays.asList("browserstack.localIdentifier"));
          put("rerunTests", Arrays.asList("browserstack.rerunTests"));
          put("app", Arrays.asList("browserstack.app"));
          put("logLevel", Arrays.asList("browserstack.logLevel"));
          put("automation", Arrays.asList("browserstack.automation"));
        }
      };
  /**
   * Network error names in the ERR_ form used by Chromium-based browsers, written without any
   * prefix; the comma after the last entry is legal in a Java array initializer.
   */
  public static final String[] NUDGE_LOCAL_ERROR_LIST = {
    "ERR_FAILED",
    "ERR_TIMED_OUT",
    "ERR_BLOCKED_BY_CLIENT",
    "ERR_NETWORK_CHANGED",
    "ERR_SOCKET_NOT_CONNECTED",
    "ERR_CONNECTION_CLOSED",
    "ERR_CONNECTION_RESET",
    "ERR_CONNECTION_REFUSED",
    "ERR_CONNECTION_ABORTED",
    "ERR_CONNECTION_FAILED",
    "ERR_NAME_NOT_RESOLVED",
    "ERR_ADDRESS_INVALID",
    "ERR_ADDRESS_UNREACHABLE",
    "ERR_TUNNEL_CONNECTION_FAILED",
    "ERR_CONNECTION_TIMED_OUT",
    "ERR_SOCKS_CONNECTION_FAILED",
    "ERR_SOCKS_CONNECTION_HOST_UNREACHABLE",
    "ERR_PROXY_CONNECTION_FAILED",
    "ERR_NAME_NOT_RESOLVED",
    "ERR_NAME_RESOLUTION_FAILED",
    "ERR_MANDATORY_PROXY_CONFIGURATION_FAILED",
  };
}
