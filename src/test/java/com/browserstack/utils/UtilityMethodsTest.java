/*
 * These tests pin down how UtilityMethods compares dotted versions with pre-release suffixes and
 * reads versions from jar file names. Jar versions are also read from a class path of empty jars
 * built in a temporary folder. The nudge test captures standard output. It expects a "private
 * address" message for loopback, private-range and one further host name, and no output at all for
 * public hosts.
 */
package com.browserstack.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class UtilityMethodsTest {

    @Test
    public void comparesDottedVersionsWithPreReleases() {
        // Parts are expected to compare as numbers, so 4.10.0 is not below 4.9.0. A version that
        // another extends, such as 3.3 against 3.3.1, is expected to be smaller, and equal
        // versions are not.
        assertTrue(UtilityMethods.isComparableVersionSmall("3.141.59", "4.0.0"));
        assertTrue(UtilityMethods.isComparableVersionSmall("3.3", "3.3.1"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.10.0", "4.9.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("3.141.59", "3.141.59"));
        // A pre-release is expected to sort below its release and below a later pre-release of the
        // same kind. beta-1 is not below alpha-3.
        assertTrue(UtilityMethods.isComparableVersionSmall("4.0.0-alpha-3", "4.0.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.0.0", "4.0.0-alpha-3"));
        assertTrue(UtilityMethods.isComparableVersionSmall("4.0.0-alpha-3", "4.0.0-alpha-7"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.0.0-beta-1", "4.0.0-alpha-3"));
        // An empty or null version on the left is expected to give false.
        assertFalse("an unknown version is not smaller", UtilityMethods.isComparableVersionSmall("", "3.4.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall(null, "3.4.0"));
    }

    @Test
    public void readsVersionsFromJarNames() throws Exception {
        assertEquals("4.21.0", UtilityMethods.getVersionNumber("/repo/selenium-java-4.21.0.jar"));
        assertEquals("4.0.0-alpha-3", UtilityMethods.getVersionNumber("/repo/selenium-java-4.0.0-alpha-3.jar"));
        // A path with no version in its name is expected to give an empty string.
        assertEquals("", UtilityMethods.getVersionNumber("/repo/classes"));

        Path dir = Files.createTempDirectory("jars");
        // The class path lists cucumber-testng-7.14.0.jar ahead of testng-7.5.1.jar and then a
        // plain folder. The expected "7.5.1" means a jar whose name only ends in "-testng" must
        // not count for the testng artifact, as the next assertion checks on its own.
        String classPath = jar(dir, "cucumber-testng-7.14.0.jar") + File.pathSeparator + jar(dir, "testng-7.5.1.jar")
                + File.pathSeparator + dir;
        assertEquals("7.5.1", UtilityMethods.getJarVersion(classPath, "testng"));
        assertEquals("", UtilityMethods.getJarVersion(jar(dir, "cucumber-testng-7.14.0.jar"), "testng"));
    }

    private static String jar(Path dir, String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // This writes an empty jar holding only a manifest, so a jar file exists under the given
        // name.
        new JarOutputStream(new FileOutputStream(file), new Manifest()).close();
        return file.getPath();
    }

    @Test
    public void nudgesForPrivateHostsOnly() {
        String[] privateUrls = {"http://localhost:8080/app", "https://127.0.0.1/", "http://10.0.0.7", "http://172.16.4.1",
            "http://172.31.0.1:3000", "http://192.168.1.20/x", "http://bs-local.com:45691"};
        String[] publicUrls = {"https://example.com/", "http://172.32.0.1", "http://localhost.example.com", "http://11.0.0.1"};
        for (String url : privateUrls) {
            assertTrue(url, nudgeOutput(url).contains(url + " is a private address"));
        }
        for (String url : publicUrls) {
            assertEquals(url, "", nudgeOutput(url));
        }
    }

    private static String nudgeOutput(String url) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, and the original stream is restored in finally, so a throwing call
        // never leaves System.out redirected.
        System.setOut(new PrintStream(captured, true));
        try {
            UtilityMethods.nudgeLocalNotSetError(url, true);
        } finally {
            System.setOut(original);
        }
        // The captured bytes are decoded with the platform's default charset.
        return captured.toString();
    }
}
