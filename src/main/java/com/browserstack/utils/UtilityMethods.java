/*
 * Static helpers of the agent. Part of them is called from Java (versions, the environment, the
 * log level, the exit messages); the rest from the code that DriverServiceTransformer compiles
 * into the test libraries' classes at run time, so their names and parameter types must stay as
 * that code writes them.
 */
package com.browserstack.utils;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ch.qos.logback.classic.Level;
import io.cucumber.plugin.event.Status;
import io.cucumber.plugin.event.TestStepFinished;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityMethods {
  private static final Logger logger = LoggerFactory.getLogger(UtilityMethods.class);
  private static final Pattern JAR_VERSION = Pattern.compile("-(\\d[^/\\\\]*)\\.jar$");
  private static volatile boolean browserstackEnabled;
  private static volatile String hubUrl = Constants.HTTPS_HUB_URL;
  private static volatile boolean certIssue;
  private static volatile URI cdpEndpoint;
  private static volatile String privateUrlWithoutLocal;

  /** Marks that the agent is active in this JVM. */
  public static void setBrowserstackEnabled(boolean enabled) {
    browserstackEnabled = enabled;
  }

  public static boolean isBrowserstackEnabled() {
    return browserstackEnabled;
  }

  /**
   * Whether dotted version {@code version} is below {@code than}; "4.0.0-alpha-3" is below "4.0.0".
   * An empty or missing version is not smaller than anything.
   */
  public static boolean isComparableVersionSmall(String version, String than) {
    if (isNullOrEmpty(version) || isNullOrEmpty(than)) {
      return false;
    }
    String[] mine = version.split("-", 2);
    String[] theirs = than.split("-", 2);
    String[] mineParts = mine[0].split("\\.");
    String[] theirParts = theirs[0].split("\\.");
    for (int i = 0; i < Math.max(mineParts.length, theirParts.length); i++) {
      long a = i < mineParts.length ? leadingNumber(mineParts[i]) : 0;
      long b = i < theirParts.length ? leadingNumber(theirParts[i]) : 0;
      if (a != b) {
        return a < b;
      }
    }
    if (mine.length == 1 || theirs.length == 1) {
      return mine.length > theirs.length; // a pre-release comes before its release
    }
    String[] mineQualifier = mine[1].split("[-.]");
    String[] theirQualifier = theirs[1].split("[-.]");
    for (int i = 0; i < Math.min(mineQualifier.length, theirQualifier.length); i++) {
      String a = mineQualifier[i];
      String b = theirQualifier[i];
      if (!a.equals(b)) {
        return a.matches("\\d+") && b.matches("\\d+") ? Long.parseLong(a) < Long.parseLong(b) : a.compareTo(b) < 0;
      }
    }
    return mineQualifier.length < theirQualifier.length;
  }

  private static long leadingNumber(String part) {
    Matcher digits = Pattern.compile("^\\d+").matcher(part);
    return digits.find() ? Long.parseLong(digits.group()) : 0;
  }

  public static String getPropertyfromEnvOrSystem(String name) {
    String value = System.getenv(name);
    if (value == null) {
      value = System.getProperty(name);
    }
    return value == null ? "" : value;
  }

  /** The version of {@code artifact}'s jar on the class path (or the Surefire booter's), "" if none. */
  public static String getJarVersion(String classPath, String artifact) {
    try {
      return BrowserStackJavaAgent.getDependencyJarVersion(
          classPath, File.separator + artifact + "-");
    } catch (Throwable e) {
      logger.debug("Could not read the version of {} - {}", artifact, e.toString());
      return "";
    }
  }

  /** ".../selenium-java-4.21.0.jar" gives "4.21.0"; "" when the name holds no version. */
  public static String getVersionNumber(String jarPath) {
    Matcher matcher = JAR_VERSION.matcher(jarPath);
    return matcher.find() ? matcher.group(1) : "";
  }

  public static void setLoggingLevel(String level) {
    ch.qos.logback.classic.Logger root =
        (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    root.setLevel(Level.toLevel(level, Level.INFO));
  }

  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Throwable e) {
      return "";
    }
  }

  public static boolean castNullToBoolean(Boolean value) {
    return value != null && value;
  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static boolean checkIfCapAllowedAtRoot(String capability) {
    return Arrays.asList(Constants.SELENIUM_W3C_ALLOWED_CAPS).contains(capability)
        || Arrays.asList(Constants.BROWSER_OPTIONS).contains(capability)
        || capability.matches(Constants.ACCEPTED_W3C_PATTERN);
  }

  public static String getHubUrl() {
    return hubUrl;
  }

  public static void setHubUrl(String url) {
    hubUrl = url;
  }

  public static boolean getCertIssue() {
    return certIssue;
  }

  public static void setCertIssue(boolean issue) {
    certIssue = issue;
  }

  public static URI getCdpEndpoint() {
    return cdpEndpoint;
  }

  public static void setCdpEndpoint(URI endpoint) {
    cdpEndpoint = endpoint;
  }

  public static boolean checkNudgeLocalError(String error) {
    return error != null && Arrays.stream(Constants.NUDGE_LOCAL_ERROR_LIST).anyMatch(error::contains);
  }

  /** Whether {@code url} names a private host (Constants.PRIVATE_DOMAIN_OR_IP_REGEX). */
  private static boolean isPrivateUrl(String url) {
    try {
      String host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
      return host != null && Constants.PRIVATE_DOMAIN_OR_IP_REGEX.test(host);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** A private host opened without the local tunnel: told now, or kept for the exit message. */
  public static void nudgeLocalNotSetError(String url, boolean now) {
    if (castNullToBoolean(BrowserStackConfig.getInstance().getBrowserstackLocal())
        || !isPrivateUrl(url)) {
      return;
    }
    if (now) {
      logger.error(nudgeMessage(url));
    } else {
      privateUrlWithoutLocal = url;
    }
  }

  public static void printNudgeLocalNotSetError() {
    if (privateUrlWithoutLocal != null) {
      logger.warn(nudgeMessage(privateUrlWithoutLocal));
    }
  }

  private static String nudgeMessage(String url) {
    return String.format(
        "%s is a private address: set browserstackLocal: true in browserstack.yml so that the"
            + " remote browser reaches it through the local tunnel",
        url);
  }

  /** Prints the build's dashboard link, read from the REST API for a session of this JVM. */
  public static void getBuildDetails() {
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    TestNgCurrentRemoteWebdriver session =
        BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().values().stream()
            .findFirst()
            .orElse(null);
    if (!config.shouldPatch() || session == null) {
      return;
    }
    Object clientBuildName = config.getCapabilities().get("buildName");
    if (clientBuildName == null) {
      logger.info(Constants.BUILD_NAME_MISSING);
      return;
    }
    JSONObject details;
    try (Response response = callSessionApi(session.getSessionId(), null)) {
      if (!response.isSuccessful()) {
        logger.error(String.format(Constants.API_CALL_ERROR, response.code() + " " + response.message()));
        return;
      }
      details = new JSONObject(response.body().string());
    } catch (Throwable e) {
      logger.error(String.format(Constants.API_CALL_ERROR, e));
      return;
    }
    try {
      JSONObject automationSession = details.getJSONObject("automation_session");
      String serverBuildName = automationSession.optString("build_name");
      if (!Objects.equals(serverBuildName, clientBuildName.toString())) {
        logger.warn(String.format(Constants.BUILD_NAME_WARNING, serverBuildName, clientBuildName));
      }
      String sessionUrl = automationSession.getString("browser_url");
      logger.info(String.format(Constants.BUILD_LINK, sessionUrl.split("/sessions/")[0]));
    } catch (Throwable e) {
      logger.error(String.format(Constants.BUILD_LINK_ERROR, e));
    }
  }

  /** GET of the session's REST resource, or PUT of {@code update} to it. */
  private static Response callSessionApi(String sessionId, JSONObject update) throws Exception {
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    String template =
        config.getAppOptions() != null
            ? Constants.APP_AUTOMATE_SESSION_API_URL
            : Constants.AUTOMATE_SESSION_API_URL;
    Request.Builder request =
        new Request.Builder()
            .url(String.format(template, sessionId))
            .addHeader("Authorization", Credentials.basic(config.getUserName(), config.getAccessKey()));
    if (update != null) {
      request.put(RequestBody.create(MediaType.parse("application/json"), update.toString()));
    }
    return FunnelInstrumentation.getHttpClient(config.getProxySettings())
        .newCall(request.build())
        .execute();
  }

  /** Status through the REST API, for a session whose driver has already quit. */
  public static void markSessionStatusRestApi(TestNgCurrentRemoteWebdriver session) {
    String status = "failed".equalsIgnoreCase(session.getSessionStatus()) ? "failed" : "passed";
    JSONObject update = new JSONObject().put("status", status).put("reason", session.getReason());
    try (Response response = callSessionApi(session.getSessionId(), update)) {
      logger.debug("Session {} marked {} - {}", session.getSessionId(), status, response.code());
    } catch (Throwable e) {
      logger.error("Could not mark session {} {} - {}", session.getSessionId(), status, e.toString());
    }
  }

  public static void executeCommand(RemoteWebDriver driver, String action, JSONObject arguments) {
    JSONObject command = new JSONObject().put("action", action).put("arguments", arguments);
    driver.executeScript(String.format("browserstack_executor: %s", command));
  }

  public static void annotateTest(String data, String level, RemoteWebDriver driver) {
    try {
      executeCommand(driver, "annotate", new JSONObject().put("data", data).put("level", level));
    } catch (Throwable e) {
      logger.error("Could not annotate the session - {}", e.toString());
    }
  }

  private static TestNgCurrentRemoteWebdriver currentSession() {
    return BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
        .get((int) Thread.currentThread().getId());
  }

  /** Names the thread's session after the Cucumber scenario that runs in it. */
  public static void testStepStartedListener(String scenarioName) {
    TestNgCurrentRemoteWebdriver session = currentSession();
    if (session != null && scenarioName != null && !scenarioName.equals(session.getSessionName())) {
      session.updateSessionName(scenarioName);
    }
  }

  public static void testStepFinishedListener(TestStepFinished event) {
    Status status = event.getResult().getStatus();
    Throwable error = event.getResult().getError();
    setScenarioStatus(status.name(), error == null ? "" : String.valueOf(error.getMessage()), "");
  }

  /**
   * Records a test's or step's outcome on the thread's session: a failure sets the session failed
   * with its error and annotates it; a pass sets it passed unless it failed before, annotated with
   * {@code data} where given.
   */
  public static void setScenarioStatus(String status, String error, String data) {
    TestNgCurrentRemoteWebdriver session = currentSession();
    if (session == null || status == null) {
      return;
    }
    if (status.equalsIgnoreCase("failed")) {
      session.setSessionStatus("failed");
      session.addSessionErrorMessage(error);
      annotateTest(
          (isNullOrEmpty(data) ? "" : data + " - ") + "Failed - " + error,
          "error",
          session.getRemoteWebDriver());
    } else if (status.equalsIgnoreCase("passed")) {
      if (session.getSessionStatus() == null) {
        session.setSessionStatus("passed");
      }
      if (!isNullOrEmpty(data)) {
        annotateTest(data + " - Passed", "info", session.getRemoteWebDriver());
      }
    }
  }

  /** Gives a Cucumber report file of a platform run a name of its own: target/report_1.json. */
  public static String updateReporterFile(Class pluginClass, String argument) {
    String platformIndex = getPropertyfromEnvOrSystem("platformIndex");
    if (isNullOrEmpty(argument) || platformIndex.isEmpty()) {
      return argument;
    }
    String extension = FilenameUtils.getExtension(argument);
    String base = FilenameUtils.removeExtension(argument);
    return base + "_" + platformIndex + (extension.isEmpty() ? "" : "." + extension);
  }

  /**
   * The platform of this run as "os osVersion browser browserVersion": the platform at index
   * {@code platform} when it is a number, else that of this run's platformIndex (0 by default).
   */
  public static String getPlatformStringFromConfig(String platform) {
    ArrayList<Platform> platforms = BrowserStackConfig.getInstance().getPlatforms();
    if (platforms == null) {
      return isNullOrEmpty(platform) ? "" : platform;
    }
    String index = isNullOrEmpty(platform) ? getPropertyfromEnvOrSystem("platformIndex") : platform;
    int position;
    try {
      position = index.isEmpty() ? 0 : Integer.parseInt(index.trim());
    } catch (NumberFormatException e) {
      return platform;
    }
    if (position < 0 || position >= platforms.size()) {
      return "";
    }
    Platform p = platforms.get(position);
    return Stream.of(p.getOs(), p.getOsVersion(), p.getBrowser(), p.getBrowserVersion())
        .filter(Objects::nonNull)
        .collect(Collectors.joining(" "));
  }
}
