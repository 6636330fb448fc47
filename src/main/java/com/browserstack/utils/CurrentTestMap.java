/*
 * Per thread, keyed by thread id: the uuid of the running test, of the running hook and of the
 * last test, and the before-hooks that ran ahead of the next test.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.IInvokedMethod;

public class CurrentTestMap {
  private static final Map<Integer, String> currentTestMap = new ConcurrentHashMap<>();
  private static final Map<Integer, String> currentHookMap = new ConcurrentHashMap<>();
  private static final Map<Integer, String> lastTestMap = new ConcurrentHashMap<>();
  private static final Map<Integer, ArrayList<IInvokedMethod>> beforeHooksMap = new ConcurrentHashMap<>();

  public static Map<Integer, String> getCurrentTestMap() {
    return currentTestMap;
  }

  public static Map<Integer, String> getCurrentHookMap() {
    return currentHookMap;
  }

  public static Map<Integer, String> getLastTestMap() {
    return lastTestMap;
  }

  public static Map<Integer, ArrayList<IInvokedMethod>> getBeforeHooksMap() {
    return beforeHooksMap;
  }

  public static void removeFromBeforeHooksMap(int threadId) {
    beforeHooksMap.remove(threadId);
  }

  public static void removeFromCurrentTestMap(int threadId) {
    currentTestMap.remove(threadId);
  }
}
