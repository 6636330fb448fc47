/*
 * Cucumber step definitions that share one driver field per scenario instance. The Given step
 * opens a Chrome session on the local hub URL and navigates, the Then step always fails, and the
 * After hook quits the driver the Given step created, so it expects such a step to have run in the
 * scenario.
 */
package com.browserstack.programs;

import java.net.URL;

import io.cucumber.java.After;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A user's step definitions: a driver per scenario, quit in an After hook. */
public class CucumberSteps {
    private RemoteWebDriver driver;

    @Given("I open {string}")
    public void open(String url) throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
        driver.get(url);
    }

    @Then("the page is broken")
    public void broken() {
        throw new AssertionError("the page is broken");
    }

    @After
    public void quit() {
        driver.quit();
    }
}
