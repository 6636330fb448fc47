package com.browserstack.programs;

import org.testng.annotations.Test;

/** A user's TestNG class reported through Allure. */
public class AllureCases {
    @Test
    public void first() {
    }

    @Test
    public void second() {
    }
}
