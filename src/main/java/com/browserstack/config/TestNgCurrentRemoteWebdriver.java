/*
 * The RemoteWebDriver twin of PlaywrightCurrentPage: holds the thread's driver with the status of
 * its test and session, and reports the session name and final status through the driver's
 * executeScript with "browserstack_executor: " followed by the command's JSON.
 */
package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object per driver; callers set the test and session status, which updateStatus reads when it
 * runs.
 */
public class TestNgCurrentRemoteWebdriver {
  private static final Logger logger = LoggerFactory.getLogger(TestNgCurrentRemoteWebdriver.class);
  private final RemoteWebDriver remoteWebDriver;
  private final String sessionId;
  private String testStatus;
  private String sessionStatus;
  private String sessionName;
  private final ArrayList<String> sessionErrorMessage;

  public TestNgCurrentRemoteWebdriver(
      RemoteWebDriver remoteWebDriver,
      Integer threadId,
      String sessionId,
      String testStatus,
      String sessionStatus,
      ArrayList<String> sessionErrorMessage) {
    this.remoteWebDriver = remoteWebDriver;
    this.sessionId = sessionId;
    this.testStatus = testStatus;
    this.sessionStatus = sessionStatus;
    // A null list is replaced so that adding and joining errors work; a given list is kept as it
    // is, so messages the caller adds to it later appear in the reason.
    this.sessionErrorMessage = sessionErrorMessage == null ? new ArrayList<>() : sessionErrorMessage;
  }

  /** Sends the session status once it is known: "failed" with the joined errors, else "passed". */
  public void updateStatus() {
    // Sends nothing while patching is off or the status is unknown; the string "null" also counts
    // as unknown.
    if (!BrowserStackConfig.getInstance().shouldPatch()
        || sessionStatus == null
        || sessionStatus.equalsIgnoreCase("null")) {
      return;
    }
    // Only "failed", in any case, is a failure; any other status, "error" for example, is reported
    // as passed.
    boolean failed = sessionStatus.equalsIgnoreCase("failed");
    String reason = failed ? getReason() : "";
    JSONObject arguments = new JSONObject();
    arguments.put("status", failed ? "failed" : "passed");
    arguments.put("reason", reason);
    // Falls back to "Session" when no name was set; the annotation goes out before the status
    // command.
    String name = sessionName != null ? sessionName : "Session";
    UtilityMethods.annotateTest(
        failed ? name + " failed with error: " + reason : name + " passed",
        failed ? "error" : "info",
        remoteWebDriver);
    execute("setSessionStatus", arguments);
  }

  public void updateSessionName(String sessionName) {
    // The name is stored only when it is sent, so with patching off getSessionName stays null.
    if (!BrowserStackConfig.getInstance().shouldPatch() || sessionName == null) {
      return;
    }
    this.sessionName = sessionName;
    execute("setSessionName", new JSONObject().put("name", sessionName));
  }

  /**
   * Failures are logged with the session id and swallowed, so reporting cannot fail the test.
   */
  private void execute(String action, JSONObject arguments) {
    try {
      UtilityMethods.executeCommand(remoteWebDriver, action, arguments);
    } catch (Throwable ex) {
      logger.error("Could not send {} to session {} - {}", action, sessionId, ex.toString());
    }
  }

  /**
   * Errors "a" and "b" give "a | b"; with no errors the result is "".
   */
  public String getReason() {
    return StringUtils.join(sessionErrorMessage, " | ");
  }

  public String getSessionName() {
    return sessionName;
  }

  public RemoteWebDriver getRemoteWebDriver() {
    return remoteWebDriver;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void addSessionErrorMessage(String message) {
    sessionErrorMessage.add(message);
  }

  public String getTestStatus() {
    return testStatus;
  }

  public void setTestStatus(String testStatus) {
    this.testStatus = testStatus;
  }

  public String getSessionStatus() {
    return sessionStatus;
  }

  public void setSessionStatus(String sessionStatus) {
    this.sessionStatus = sessionStatus;
  }
}
