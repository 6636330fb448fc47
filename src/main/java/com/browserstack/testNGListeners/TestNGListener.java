/*
 * Sends a TestNG run's tests and hooks to test observability. TestNG loads it through
 * META-INF/services/org.testng.ITestNGListener of the agent's jar; it does nothing unless the agent
 * is active and test observability is on. Tests go out as TestRunStarted, then TestRunFinished or
 * TestRunSkipped; configuration methods as HookRunStarted and HookRunFinished, a before-hook's
 * finish held back until the test it precedes ends; disabled tests as skipped. At the end the
 * batched events are flushed and the build is stopped.
 */
package com.browserstack.testNGListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.RequestBatcher;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.testng.IExecutionListener;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class TestNGListener implements IInvokedMethodListener, ITestListener, IExecutionListener {

  /**
   * Checked at every callback, so nothing is sent unless both conditions hold at that moment.
   */
  private static boolean isActive() {
    return UtilityMethods.isBrowserstackEnabled() && BrowserStackConfig.getInstance().isTestOpsSession();
  }

  /**
   * The long thread id is cast to int, and the per-thread maps are keyed by that value.
   */
  private static int threadId() {
    return (int) Thread.currentThread().getId();
  }

  /**
   * Test, hook and disabled-test events all post to the same event endpoint, using the first auth
   * element.
   */
  private static void send(String event, JSONObject data) {
    ObservabilityUtilityMethods.requestToTestOpsV2(
        "POST", event, ObservabilityUtilityMethods.getTestOpsAuth().get(0), "api/v1/event", data.toJSONString(), true);
  }

  private static void sendTest(ITestResult result, String event) {
    send(event, ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, event));
  }

  private static void sendHook(ITestResult result, ITestNGMethod method, String event) {
    send(event, ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, method, event));
  }

  @Override
  public void beforeInvocation(IInvokedMethod method, ITestResult result) {
    if (!isActive()) {
      return;
    }
    // A fresh UUID for every invocation, so each repeated run of a method gets its own id.
    String uuid = UUID.randomUUID().toString();
    if (method.isTestMethod()) {
      // The id is kept on the result and per thread; each new test on the thread overwrites both
      // the current-test and last-test entries.
      result.setAttribute("testAnalyticsId", uuid);
      CurrentTestMap.getCurrentTestMap().put(threadId(), uuid);
      CurrentTestMap.getLastTestMap().put(threadId(), uuid);
      sendTest(result, "TestRunStarted");
    } else if (method.isConfigurationMethod()) {
      result.setAttribute("hookAnalyticsId", uuid);
      CurrentTestMap.getCurrentHookMap().put(threadId(), uuid);
      sendHook(result, method.getTestMethod(), "HookRunStarted");
    }
  }

  /**
   * Test methods finish through onTestSuccess, onTestFailure and the others, so only configuration
   * methods are handled here.
   */
  @Override
  public void afterInvocation(IInvokedMethod method, ITestResult result) {
    if (!isActive() || !method.isConfigurationMethod()) {
      return;
    }
    CurrentTestMap.getCurrentHookMap().remove(threadId());
    String hookType = ObservabilityUtilityMethods.getHookTypeForMethod(method.getTestMethod());
    // Before-hooks are queued per thread instead of being sent now; every other hook, including
    // one whose type is null, finishes at once.
    if (hookType != null && hookType.startsWith("BEFORE")) {
      CurrentTestMap.getBeforeHooksMap().computeIfAbsent(threadId(), id -> new ArrayList<>()).add(method);
    } else {
      sendHook(result, method.getTestMethod(), "HookRunFinished");
    }
  }

  @Override
  public void onTestSuccess(ITestResult result) {
    if (isActive()) {
      sendTest(result, "TestRunFinished");
    }
  }

  @Override
  public void onTestFailure(ITestResult result) {
    if (isActive()) {
      sendTest(result, "TestRunFinished");
    }
  }

  /**
   * Sent as TestRunFinished like success and failure; the event name is the same and the result
   * carries the outcome.
   */
  @Override
  public void onTestFailedButWithinSuccessPercentage(ITestResult result) {
    if (isActive()) {
      sendTest(result, "TestRunFinished");
    }
  }

  @Override
  public void onTestSkipped(ITestResult result) {
    if (isActive()) {
      sendTest(result, "TestRunSkipped");
    }
  }

  @Override
  public void onStart(ITestContext context) {
    if (!isActive()) {
      return;
    }
    // Only excluded methods that are disabled are reported; excluded methods that are enabled send
    // nothing.
    for (ITestNGMethod method : context.getExcludedMethods()) {
      if (!method.getEnabled()) {
        send("TestRunFinished", ObservabilityUtilityMethods.reportDisabledTests(context, method));
      }
    }
  }

  @Override
  public void onExecutionFinish() {
    // Without an auth token, neither the flush nor the stop request happens.
    if (!isActive() || ObservabilityUtilityMethods.getTestOpsAuth().get(0) == null) {
      return;
    }
    // Pending batched events are flushed first so they go out before the build is stopped.
    RequestBatcher.flushPending();
    JSONObject stop = new JSONObject();
    stop.put("finished_at", Instant.now().toString());
    // The build id in the path is the second auth element.
    ObservabilityUtilityMethods.requestToTestOpsV2(
        "PUT",
        "stopBuildUpstream",
        ObservabilityUtilityMethods.getTestOpsAuth().get(0),
        "api/v1/builds/" + ObservabilityUtilityMethods.getTestOpsAuth().get(1) + "/stop",
        stop.toJSONString(),
        false);
  }
}
