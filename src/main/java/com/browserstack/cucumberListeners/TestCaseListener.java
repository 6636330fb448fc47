/*
 * Keeps CurrentCucumberDataMap filled from Cucumber's events, which the patched LocalEventBus.send
 * and TestSourceRead constructor hand to these handlers: the feature sources as they are read,
 * then per scenario its names, keyword, example row and tags, its steps with their results, and
 * its final status and failure.
 */
package com.browserstack.cucumberListeners;

import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;

import java.net.URI;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;
import org.json.simple.JSONObject;

public class TestCaseListener {
  /**
   * Matches "Keyword: text" lines whose keyword part holds no colon, '#' or '|': "  Scenario
   * Outline: Login" gives "Scenario Outline" and "Login", while comment lines and table rows never
   * match.
   */
  private static final Pattern KEYWORD_LINE = Pattern.compile("^\\s*([^:#|]+):\\s*(.*)$");
  /**
   * Feature lines by URI, shared by all threads and kept for the whole run.
   */
  private static final Map<URI, String[]> featureSources = new ConcurrentHashMap<>();
  /**
   * Per thread, because scenarios running in parallel start and finish their steps on different
   * threads.
   */
  private static final ThreadLocal<Instant> stepStarted = new ThreadLocal<>();

  public static void featureStartedHandler(TestSourceRead event) {
    // Splits on any line break, and -1 keeps trailing empty lines, so an array index is Cucumber's
    // 1-based line number minus one.
    featureSources.put(event.getUri(), event.getSource().split("\\R", -1));
  }

  public static void caseStartedHandler(TestCaseStarted event) {
    TestCase testCase = event.getTestCase();
    // An unknown URI gives no lines, so featureName and exampleRow stay null and plainName keeps
    // the test case's name.
    String[] source = featureSources.getOrDefault(testCase.getUri(), new String[0]);
    String featureName = null;
    // The first keyword line wins, which is the Feature line unless an earlier line also has the
    // form keyword: text.
    for (String line : source) {
      Matcher matcher = KEYWORD_LINE.matcher(line);
      if (matcher.matches()) {
        featureName = matcher.group(2).trim();
        break;
      }
    }
    // an outline's test case stands at its example row; the scenario line is above it
    int line = testCase.getLocation().getLine() - 1;
    String exampleRow = null;
    if (line < source.length && source[line].trim().startsWith("|")) {
      exampleRow = source[line].trim();
    }
    String plainName = testCase.getName();
    // Walks up from the test case's line, clamped to the last index, to the nearest keyword line
    // whose keyword starts with the test case's keyword, and takes its text as the plain name.
    for (int i = Math.min(line, source.length - 1); i >= 0; i--) {
      Matcher matcher = KEYWORD_LINE.matcher(source[i]);
      if (matcher.matches() && matcher.group(1).trim().startsWith(testCase.getKeyword())) {
        plainName = matcher.group(2).trim();
        break;
      }
    }
    // Stored per thread so the step and finish handlers running on the same thread find it; each
    // case start replaces it.
    CurrentCucumberDataMap.currentCucumberTestData.set(
        new CucumberContainer(
            featureName,
            testCase.getUri(),
            testCase.getName(),
            plainName,
            testCase.getKeyword(),
            exampleRow,
            testCase.getTags()));
  }

  public static void stepStartedHandler(TestStepStarted event) {
    stepStarted.set(event.getInstant());
  }

  public static void stepFinishedHandler(TestStepFinished event) {
    CucumberContainer container = CurrentCucumberDataMap.currentCucumberTestData.get();
    // Hook steps, which are not pickle steps, and steps seen before any case start on this thread
    // are skipped.
    if (container == null || !(event.getTestStep() instanceof PickleStepTestStep)) {
      return;
    }
    PickleStepTestStep step = (PickleStepTestStep) event.getTestStep();
    Result result = event.getResult();
    JSONObject stepData = new JSONObject();
    stepData.put("keyword", step.getStep().getKeyword().trim());
    stepData.put("text", step.getStep().getText());
    stepData.put("result", result.getStatus().name().toLowerCase());
    // Null when this thread saw no step start, and started_at is then null.
    Instant started = stepStarted.get();
    stepData.put("started_at", started == null ? null : started.toString());
    stepData.put("finished_at", event.getInstant().toString());
    // Milliseconds, 0 when the result carries no duration.
    stepData.put("duration", result.getDuration() == null ? 0 : result.getDuration().toMillis());
    stepData.put("failure", result.getError() == null ? null : result.getError().toString());
    container.addStep(stepData);
  }

  public static void caseFinishedHandler(TestCaseFinished event) {
    CucumberContainer container = CurrentCucumberDataMap.currentCucumberTestData.get();
    if (container != null) {
      // The lowercased enum name, for example "passed" or "failed".
      container.setTestCaseStatus(event.getResult().getStatus().name().toLowerCase());
      container.setFailureThrowable(event.getResult().getError());
    }
  }
}
