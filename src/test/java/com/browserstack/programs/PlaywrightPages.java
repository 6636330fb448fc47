/*
 * Before each test, this class starts a small HTTP server on a free loopback port that answers
 * every path with an HTML page titled "Local page". It then launches Chromium through Playwright
 * and opens that page in a new context. Each test reads the page's title. After each test, the
 * context, Playwright and the server are closed in that order.
 */
package com.browserstack.programs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A user's JUnit 5 class with Playwright: a page per test on a page served on this machine. */
public class PlaywrightPages {
    private HttpServer site;
    private Playwright playwright;
    private BrowserContext context;
    private Page page;

    @BeforeEach
    void open() throws Exception {
        // Port 0 lets the system choose a free port, which the navigation below reads back through
        // getAddress.
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = "<html><head><title>Local page</title></head></html>".getBytes(StandardCharsets.UTF_8);
            // The body length is known before sending, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        playwright = Playwright.create();
        Browser browser = playwright.chromium().launch();
        context = browser.newContext();
        page = context.newPage();
        page.navigate("http://localhost:" + site.getAddress().getPort() + "/");
        System.out.println("loaded " + page.title());
    }

    @Test
    void passes() {
        Assertions.assertEquals("Local page", page.title());
    }

    @Test
    void fails() {
        // The served title is "Local page", so this assertion fails and reports "title differs".
        Assertions.assertEquals("Another page", page.title(), "title differs");
    }

    @AfterEach
    void close() {
        context.close();
        playwright.close();
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        site.stop(0);
    }
}
