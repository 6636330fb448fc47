package com.browserstack.programs;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.CucumberOptions;

/** A user's Cucumber-TestNG runner: the features in the working directory, a JSON report. */
@CucumberOptions(features = "features", glue = "com.browserstack.programs", plugin = "json:target/cucumber.json")
public class CucumberRunner extends AbstractTestNGCucumberTests {
}
