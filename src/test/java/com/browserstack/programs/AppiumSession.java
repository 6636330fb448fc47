package com.browserstack.programs;

import java.net.URL;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.options.UiAutomator2Options;

/** A user's Appium program: an Android driver on its own Appium server URL. */
public class AppiumSession {
    public static void main(String[] args) throws Exception {
        AndroidDriver driver = new AndroidDriver(new URL("http://localhost:4723/"),
                new UiAutomator2Options().setDeviceName("Google Pixel 7"));
        System.out.println("session " + driver.getSessionId());
        driver.quit();
    }
}
