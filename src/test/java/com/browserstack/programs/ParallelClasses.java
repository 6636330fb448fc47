/*
 * Holds two nested JUnit 5 classes whose tests share one static latch of count 2. Each test counts
 * down and then waits up to 20 seconds for the count to reach zero. Run together, both reach zero
 * and pass. Run one after another, the first waits the full 20 seconds and fails, and the second
 * passes at once because its count-down brings the count to zero.
 */
package com.browserstack.programs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/** Two JUnit 5 classes that pass only when they run at the same time. */
public class ParallelClasses {
    static final CountDownLatch BOTH = new CountDownLatch(2);

    static void meet() throws InterruptedException {
        BOTH.countDown();
        Assertions.assertTrue(BOTH.await(20, TimeUnit.SECONDS), "the other class did not run alongside");
    }

    public static class First {
        @Test
        void meets() throws Exception {
            meet();
        }
    }

    public static class Second {
        @Test
        void meets() throws Exception {
            meet();
        }
    }
}
