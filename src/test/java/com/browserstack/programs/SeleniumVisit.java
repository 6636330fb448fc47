package com.browserstack.programs;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A user's Selenium program: opens a driver on its own grid URL, visits the given pages and quits. */
public class SeleniumVisit {
    public static void main(String[] urls) throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("grid.url", "http://localhost:4444/wd/hub")), new ChromeOptions());
        for (String url : urls) {
            driver.get(url);
        }
        System.out.println("visited " + driver.getCurrentUrl());
        driver.quit();
        if (urls.length == 0) {
            throw new IllegalStateException("boom: nothing to visit");
        }
    }
}
