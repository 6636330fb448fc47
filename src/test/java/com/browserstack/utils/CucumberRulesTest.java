/*
 * These tests check how CucumberContainer builds a scenario's display name from its examples row.
 * They also check how it reports a feature file's path relative to a given root or to the working
 * directory. Finally, they check how UtilityMethods.updateReporterFile adds a per-platform suffix
 * taken from the platformIndex system property.
 */
package com.browserstack.utils;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.Test;

public class CucumberRulesTest {

    @Test
    public void containerNamesAndFeatureFilePaths() {
        String cwd = System.getProperty("user.dir");
        URI feature = Paths.get(cwd, "src/test/resources/features/visits.feature").toUri();
        CucumberContainer outline = new CucumberContainer("Visits", feature, "Open <page>", "Open a page",
                "Scenario Outline", "| about |", Arrays.asList("@web"));
        // The outline's name and its examples row are expected to be joined by one space; the
        // plain scenario, with null examples, is expected to keep its bare name.
        assertEquals("Open <page> | about |", outline.getNameWithExamples());
        CucumberContainer plain = new CucumberContainer("Visits", feature, "Open", "Open", "Scenario", null, null);
        assertEquals("Open", plain.getNameWithExamples());

        // The parent of the working directory is passed as the root, so vc_filepath is expected to
        // keep the project folder in front: a project folder named app gives
        // "app/src/test/resources/features/visits.feature".
        JSONObject file = plain.getFeatureFile(Paths.get(cwd).getParent().toString());
        assertEquals("src/test/resources/features/visits.feature", file.get("file_name"));
        assertEquals(Paths.get(cwd).getFileName() + "/src/test/resources/features/visits.feature", file.get("vc_filepath"));
        // With a null root, vc_filepath is expected to equal file_name.
        assertEquals(file.get("file_name"), plain.getFeatureFile(null).get("vc_filepath"));
        // A classpath URI is expected to give the path after "classpath:" as its file name.
        assertEquals("features/a.feature", new CucumberContainer("F", URI.create("classpath:features/a.feature"),
                "S", "S", "Scenario", null, null).getFeatureFile(null).get("file_name"));
    }

    @Test
    public void reportFilesArePerPlatformRun() {
        assertEquals("target/cucumber.json", UtilityMethods.updateReporterFile(null, "target/cucumber.json"));
        System.setProperty("platformIndex", "1");
        try {
            // With index 1, "_1" is expected before the extension, or at the end when the path has
            // none; a null path stays null.
            assertEquals("target/cucumber_1.json", UtilityMethods.updateReporterFile(null, "target/cucumber.json"));
            assertEquals("target/report_1", UtilityMethods.updateReporterFile(null, "target/report"));
            assertEquals(null, UtilityMethods.updateReporterFile(null, null));
        } finally {
            // Clearing the property in finally keeps other tests from seeing a platform index,
            // even when an assertion fails.
            System.clearProperty("platformIndex");
        }
    }
}
