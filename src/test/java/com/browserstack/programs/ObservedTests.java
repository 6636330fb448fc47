/*
 * TestNG class giving each outcome TestNG can report. It has a pass with a grouped test that
 * navigates and takes a screenshot, an assertion failure, and a thrown SkipException. It also has
 * a test that passes but marks its own result skipped, a disabled test that never runs, and a
 * data-driven test.
 */
package com.browserstack.programs;

import java.net.URL;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.SkipException;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/** A user's TestNG class, run with test observability on. */
public class ObservedTests {
    /**
     * An empty hook, so every test run also carries a before-method step.
     */
    @BeforeMethod
    public void prepare() {
    }

    @Test(groups = "smoke")
    public void passes() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
        driver.get("https://example.com/");
        driver.getScreenshotAs(OutputType.BASE64);
        driver.quit();
    }

    @Test
    public void fails() {
        Assert.assertEquals(1, 2, "numbers differ");
    }

    @Test
    public void skips() {
        throw new SkipException("not today");
    }

    @Test
    public void marksItselfSkipped() {
        // Sets the skip status from inside the method instead of throwing.
        Reporter.getCurrentTestResult().setStatus(ITestResult.SKIP);
    }

    @Test(enabled = false)
    public void disabled() {
    }

    @DataProvider
    public Object[][] rows() {
        // Three rows, so withRows runs three times; the third passes a null letter.
        return new Object[][] {{"a", 1}, {"b", 2}, {null, 3}};
    }

    @Test(dataProvider = "rows")
    public void withRows(String letter, int number) {
    }
}
