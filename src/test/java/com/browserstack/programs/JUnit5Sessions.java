/*
 * JUnit 5 class in which BeforeEach opens a new Chrome session on the local hub URL for every test
 * and AfterEach quits it. One test navigates and the other fails an assertion, giving one passed
 * and one failed test, each with its own session.
 */
package com.browserstack.programs;

import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A user's JUnit 5 class: a driver per test. */
public class JUnit5Sessions {
    private RemoteWebDriver driver;

    @BeforeEach
    void open() throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
    }

    @Test
    void passes() {
        driver.get("https://example.com/");
    }

    @Test
    void fails() {
        Assertions.assertEquals(1, 2, "values differ");
    }

    @AfterEach
    void quit() {
        driver.quit();
    }
}
