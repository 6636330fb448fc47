/*
 * main picks a scenario by its first argument; a call without one throws
 * ArrayIndexOutOfBoundsException. "static" opens one shared driver, then runs two threads, one at
 * a time because each is joined right after starting; each thread opens its own session but
 * navigates the shared driver. "cdp" wraps a remote driver with Augmenter and asks for a DevTools
 * session, printing any RuntimeException instead of failing. Any other argument creates and quits
 * a local Safari and then an Internet Explorer driver.
 */
package com.browserstack.programs;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;

/** A user's programs with other drivers: "static" (one driver shared by threads), "cdp", "old". */
public class OtherDrivers {
    static RemoteWebDriver open() throws Exception {
        return new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
    }

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "static":
                RemoteWebDriver shared = open();
                for (String page : new String[] {"https://example.com/one", "https://example.com/two"}) {
                    Thread thread = new Thread(() -> {
                        try {
                            RemoteWebDriver own = open();
                            shared.get(page);
                            System.out.println("opened " + own.getSessionId() + " " + page);
                        } catch (Exception e) {
                            // Thrown inside the thread, so it reaches that thread's
                            // uncaught-exception handler, not main.
                            throw new IllegalStateException(e);
                        }
                    });
                    thread.start();
                    thread.join();
                }
                break;
            case "cdp":
                try {
                    ((HasDevTools) new Augmenter().augment(open())).getDevTools().createSession();
                } catch (RuntimeException e) {
                    System.out.println("no devtools: " + e);
                }
                break;
            default:
                new SafariDriver().quit();
                new InternetExplorerDriver().quit();
        }
    }
}
