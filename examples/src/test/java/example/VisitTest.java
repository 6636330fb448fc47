/*
 * A TestNG test that opens a Chrome session on a remote WebDriver hub, loads two pages one after
 * the other and prints the URL the browser ends on.
 */
package example;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class VisitTest {
    @Test
    public void visitsTwoPages() throws Exception {
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
        try {
            driver.get("https://example.com/");
            driver.get("https://example.org/");
            System.out.println("Visited " + driver.getCurrentUrl());
        } finally {
            // Sits in finally, so the remote session is ended even when a page load throws.
            driver.quit();
        }
    }
}
