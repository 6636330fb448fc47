/*
 * JUnit 4 class whose static driver is opened once before all tests and quit once after them.
 * NAME_ASCENDING fixes the order, so a_passes navigates first and b_fails then fails while the
 * same session is still open.
 */
package com.browserstack.programs;

import java.net.URL;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A user's JUnit 4 class whose driver lives across its tests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JUnit4SharedDriver {
    private static RemoteWebDriver driver;

    @BeforeClass
    public static void open() throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
    }

    @Test
    public void a_passes() {
        driver.get("https://example.com/");
    }

    @Test
    public void b_fails() {
        Assert.assertEquals("values differ", 1, 2);
    }

    @AfterClass
    public static void quit() {
        driver.quit();
    }
}
