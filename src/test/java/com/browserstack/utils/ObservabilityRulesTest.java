/*
 * These tests check three helpers of ObservabilityUtilityMethods. The first names the hook type
 * for a TestNG configuration method. The second flattens data-provider parameters into strings.
 * The third strips the project folder from rerun feature paths. TestNG methods are faked with a
 * dynamic proxy instead of being built from real test classes.
 */
package com.browserstack.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.testng.ITestNGMethod;

public class ObservabilityRulesTest {

    private static ITestNGMethod configurationMethod(String kind) {
        // On the proxy, each method whose name starts with "is" returns true only when it is the
        // one named by kind, and false otherwise. Every other method returns null, which would
        // throw NullPointerException if its return type were primitive.
        return (ITestNGMethod) Proxy.newProxyInstance(ITestNGMethod.class.getClassLoader(),
                new Class<?>[] {ITestNGMethod.class},
                (proxy, method, args) -> method.getName().startsWith("is") ? method.getName().equals(kind) : null);
    }

    @Test
    public void hookTypeFollowsTheConfigurationKind() {
        assertEquals("BEFORE_CLASS", ObservabilityUtilityMethods.getHookTypeForMethod(configurationMethod("isBeforeClassConfiguration")));
        assertEquals("BEFORE_METHOD", ObservabilityUtilityMethods.getHookTypeForMethod(configurationMethod("isBeforeMethodConfiguration")));
        assertEquals("AFTER_SUITE", ObservabilityUtilityMethods.getHookTypeForMethod(configurationMethod("isAfterSuiteConfiguration")));
        assertEquals("AFTER_GROUPS", ObservabilityUtilityMethods.getHookTypeForMethod(configurationMethod("isAfterGroupsConfiguration")));
        // Here isTest is true and every configuration flag is false, so no hook type is expected.
        assertNull(ObservabilityUtilityMethods.getHookTypeForMethod(configurationMethod("isTest")));
    }

    @Test
    public void dataProviderParametersAreFlattened() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", 1);
        ArrayList<Object> parameters = new ArrayList<>(Arrays.asList("text", 7, true, new int[] {1}, map));
        // Five parameters go in and four strings come out. The string, number and boolean become
        // their text, the map becomes JSON, and the int array is not in the result.
        assertEquals(Arrays.asList("text", "7", "true", "{\"k\":1}"),
                ObservabilityUtilityMethods.getDestructuredDPParameters(parameters));
        // An empty parameter list is expected to give an empty list.
        assertEquals(Collections.emptyList(), ObservabilityUtilityMethods.getDestructuredDPParameters(new ArrayList<>()));
    }

    @Test
    public void rerunFeaturesLoseTheProjectFolder() {
        // The regex removes everything up to the last slash or backslash, leaving the working
        // directory's last folder name: "/home/u/app" gives "app".
        String project = System.getProperty("user.dir").replaceAll(".*[/\\\\]", "");
        // The project folder and its slash are expected to be dropped from each comma-separated
        // path.
        assertEquals("src/test/resources/a.feature,src/test/resources/b.feature",
                ObservabilityUtilityMethods.getSanitizedRerunFeatures(
                        project + "/src/test/resources/a.feature," + project + "/src/test/resources/b.feature"));
    }
}
