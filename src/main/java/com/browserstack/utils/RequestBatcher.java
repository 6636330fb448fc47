/*
 * Gathers test observability events and posts them as one JSON array to the collector's
 * api/v1/batch, with the headers of requestToTestOpsV2: when the batch is full, after a short
 * interval, and at JVM exit.
 */
package com.browserstack.utils;

import com.browserstack.config.Constants;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One instance per JVM. Events collect in batch under that list's own lock. flush runs from three
 * places: pushToBatch once the batch is full, the timer thread every two seconds, and a shutdown
 * hook at exit.
 */
public class RequestBatcher {
  private static final int BATCH_SIZE = 1000;
  private static final long INTERVAL_SECONDS = 2;
  private static RequestBatcher instance;

  private final String authToken;
  private final OkHttpClient client;
  /**
   * Each entry is one event already serialized as JSON. flush joins the entries verbatim into an
   * array.
   */
  private final List<String> batch = new ArrayList<>();

  private RequestBatcher(String authToken, OkHttpClient client) {
    this.authToken = authToken;
    this.client = client;
    // The timer thread is a daemon, so it never keeps the JVM alive. scheduleWithFixedDelay starts
    // the next two-second wait only after a flush ends, so a slow POST postpones the next timer
    // flush instead of overlapping it.
    ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor(
            task -> {
              Thread thread = new Thread(task, "browserstack-request-batcher");
              thread.setDaemon(true);
              return thread;
            });
    timer.scheduleWithFixedDelay(this::flush, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    // The shutdown hook sends whatever is still pending when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(this::flush));
  }

  /**
   * The first caller's token and client are kept. Later calls get that same instance, whatever
   * arguments they pass.
   */
  public static synchronized RequestBatcher checkAndGetInstance(String authToken, OkHttpClient client) {
    if (instance == null) {
      instance = new RequestBatcher(authToken, client);
    }
    return instance;
  }

  /** Sends what the batch holds now, before the build is stopped. */
  public static void flushPending() {
    RequestBatcher batcher;
    // The instance is read under the class lock, and flush runs outside it. A slow request
    // therefore does not hold up checkAndGetInstance.
    synchronized (RequestBatcher.class) {
      batcher = instance;
    }
    if (batcher != null) {
      batcher.flush();
    }
  }

  public void pushToBatch(String eventJson) {
    boolean full;
    synchronized (batch) {
      batch.add(eventJson);
      // The thread that adds the thousandth event flushes synchronously, but only after it leaves
      // the lock, so other threads can keep adding meanwhile.
      full = batch.size() >= BATCH_SIZE;
    }
    if (full) {
      flush();
    }
  }

  private void flush() {
    String events;
    synchronized (batch) {
      if (batch.isEmpty()) {
        return;
      }
      // The array is built and the list cleared under the lock. Events pushed during the HTTP call
      // go to the next batch. If the request fails, the cleared events are not put back.
      events = "[" + String.join(",", batch) + "]";
      batch.clear();
    }
    Request request =
        new Request.Builder()
            .url(Constants.OBSERVABILITY_API_URL + "/api/v1/batch")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), events))
            .addHeader("Content-Type", "application/json")
            .addHeader("X-BSTACK-TESTOPS", "true")
            .addHeader("Authorization", authToken)
            .addHeader("Accept", "application/json")
            .build();
    // try-with-resources closes the response. Failures of the call are only logged, and only when
    // observability debugging is on.
    try (Response response = client.newCall(request).execute()) {
      LogReportingAPI.observabilityDebug(
          "\n[" + Instant.now() + "][ OBSERVABILITY ] Batch sent: " + response.code() + "\n", false, false);
    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug(
          "\n[" + Instant.now() + "][ OBSERVABILITY ] EXCEPTION IN BATCH REQUEST : " + e + "\n", false, true);
    }
  }
}
