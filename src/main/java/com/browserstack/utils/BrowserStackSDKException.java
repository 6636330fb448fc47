/* A configuration or start-up error that stops the agent, and with it the run. */
package com.browserstack.utils;

public class BrowserStackSDKException extends Exception {
  public BrowserStackSDKException(String message) {
    super(message);
  }
}
