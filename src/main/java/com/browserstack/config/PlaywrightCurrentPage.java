/*
 * Wraps a Playwright page and reports the session name, annotations and final pass or fail status
 * by sending executor commands through that page. Each command is a JSON object with an action and
 * its arguments, formatted as "browserstack_executor: " followed by the JSON and passed as the
 * argument to page.evaluate with a page function that ignores it. Error messages pile up in a list
 * during the test, and updateStatus later joins them into the failure reason. updateStatus and
 * updateSessionName do nothing unless the shared configuration allows patching, while
 * annotateSession makes no such check itself.
 */
package com.browserstack.config;

import com.microsoft.playwright.Page;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaywrightCurrentPage {
  private Page page;
  private String testStatus;
  private String sessionStatus;
  private String sessionName;
  private ArrayList<String> sessionErrorMessage;
  private static final Logger logger = LoggerFactory.getLogger(PlaywrightCurrentPage.class);

  public PlaywrightCurrentPage(
      Page page,
      Integer numPatchedPages,
      String testStatus,
      String sessionStatus,
      String sessionName,
      ArrayList<String> sessionErrorMessage) {
    this.page = page;
    this.testStatus = testStatus;
    this.sessionStatus = sessionStatus;
    this.sessionName = sessionName;
    // A null list is replaced with an empty one so addSessionErrorMessage can always append; a
    // non-null list is kept by reference, so later additions also show in the caller's list.
    if (sessionErrorMessage == null) {
      this.sessionErrorMessage = new ArrayList<>();
    } else {
      this.sessionErrorMessage = sessionErrorMessage;
    }
  }

  public void updateStatus() {
    if (!BrowserStackConfig.getInstance().shouldPatch()) return;

    // A null status, or the literal text "null" in any case, sends nothing.
    if (sessionStatus != null && !sessionStatus.equalsIgnoreCase("null")) {
      try {
        JSONObject executorObject = new JSONObject();
        JSONObject argumentsObject = new JSONObject();
        executorObject.put("action", "setSessionStatus");
        // Only "failed", in any case, reports a failure; every other status, such as "passed" or
        // "skipped", reports passed. With errors ["a", "b"] the reason becomes "a | b", and an
        // empty list gives an empty reason.
        if (sessionErrorMessage != null && sessionStatus.equalsIgnoreCase("failed")) {
          argumentsObject.put("status", "failed");
          String error = StringUtils.join(sessionErrorMessage, " | ");
          argumentsObject.put("reason", error);
          executorObject.put("arguments", argumentsObject);
          String script = String.format("browserstack_executor: %s", executorObject);
          String message =
              sessionName != null
                  ? sessionName + " failed with error: " + error
                  : "Session failed with error: " + error;
          // The annotation goes out before the status command; annotateSession catches its own
          // errors, so a failed annotation does not stop the status call.
          annotateSession(message, "error");
          page.evaluate("_ => {}", script);
        } else {
          argumentsObject.put("status", "passed");
          argumentsObject.put("reason", "");
          executorObject.put("arguments", argumentsObject);
          String script = String.format("browserstack_executor: %s", executorObject);
          String message = sessionName != null ? sessionName + " Passed!" : "Session passed!: ";
          annotateSession(message, "info");
          page.evaluate("_ => {}", script);
        }
      } catch (Throwable ex) {
        logger.error(ex.getLocalizedMessage());
        ex.printStackTrace();
      }
    }
  }

  public void updateSessionName(String sessionName) {
    if (!BrowserStackConfig.getInstance().shouldPatch()) return;

    try {
      JSONObject executorObject = new JSONObject();
      JSONObject argumentsObject = new JSONObject();
      executorObject.put("action", "setSessionName");
      // A null name sends nothing and keeps the stored name; otherwise the field is updated before
      // the call, so it holds the new name even when the call fails.
      if (sessionName != null) {
        this.setSessionName(sessionName);
        argumentsObject.put("name", sessionName);
        executorObject.put("arguments", argumentsObject);
        String script = String.format("browserstack_executor: %s", executorObject);
        page.evaluate("_ => {}", script);
      }
    } catch (Throwable ex) {
      logger.error(ex.getLocalizedMessage());
      ex.printStackTrace();
    }
  }

  public void annotateSession(String message, String level) {
    try {
      JSONObject executorObject = new JSONObject();
      JSONObject argumentsObject = new JSONObject();
      executorObject.put("action", "annotate");
      // If either argument is null, nothing is sent.
      if (message != null && level != null) {
        argumentsObject.put("data", message);
        argumentsObject.put("level", level);
        executorObject.put("arguments", argumentsObject);
        String script = String.format("browserstack_executor: %s", executorObject);
        page.evaluate("_ => {}", script);
      }
    } catch (Throwable ex) {
      logger.error(ex.getLocalizedMessage());
      ex.printStackTrace();
    }
  }

  public String getSessionName() {
    return sessionName;
  }

  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  public ArrayList<String> getSessionErrorMessage() {
    return sessionErrorMessage;
  }

  public void setSessionErrorMessage(ArrayList<String> sessionErrorMessage) {
    this.sessionErrorMessage = sessionErrorMessage;
  }

  public void addSessionErrorMessage(String sessionErrorMessage) {
    this.sessionErrorMessage.add(sessionErrorMessage);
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
