/*
 * JUnit 4 class in which each test gets a new Chrome session on the local hub URL from the Before
 * method, quit again by the After method. passes navigates, and fails breaks on an assertion
 * without touching the driver, so each test opens and ends its own session.
 */
package com.browserstack.programs;

import java.net.URL;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A user's JUnit 4 class whose driver is quit after each test. */
public class JUnit4DriverPerMethod {
    private RemoteWebDriver driver;

    @Before
    public void open() throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
    }

    @Test
    public void passes() {
        driver.get("https://example.com/");
    }

    @Test
    public void fails() {
        Assert.assertEquals("values differ", 1, 2);
    }

    @After
    public void quit() {
        driver.quit();
    }
}
