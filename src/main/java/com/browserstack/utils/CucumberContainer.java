/*
 * The running Cucumber scenario as test observability reports it: its feature, names, keyword,
 * tags and steps, filled from Cucumber's events, and its final status and failure.
 */
package com.browserstack.utils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * The constructor fixes the scenario's identity. The steps, status and failure change while the
 * scenario runs. Nothing here is synchronized, and steps is a plain ArrayList.
 */
public class CucumberContainer {
  private final String featureName;
  private final URI featureUri;
  private final String scenarioName;
  private final String scenarioNamePlain;
  private final String scenarioKeyword;
  private final String exampleRow;
  private final List<String> tags;
  /**
   * getMeta puts this same list into its JSON rather than a copy. Steps added later therefore also
   * show up in a meta object that was built earlier.
   */
  private final ArrayList<JSONObject> steps = new ArrayList<>();
  private String testCaseStatus;
  private Throwable failureThrowable;

  /** {@code exampleRow} is the row of a scenario outline's examples, or null for a plain scenario. */
  public CucumberContainer(
      String featureName,
      URI featureUri,
      String scenarioName,
      String scenarioNamePlain,
      String scenarioKeyword,
      String exampleRow,
      List<String> tags) {
    this.featureName = featureName;
    this.featureUri = featureUri;
    this.scenarioName = scenarioName;
    this.scenarioNamePlain = scenarioNamePlain;
    this.scenarioKeyword = scenarioKeyword;
    this.exampleRow = exampleRow;
    this.tags = tags;
  }

  public void addStep(JSONObject step) {
    steps.add(step);
  }

  public String getNameWithExamples() {
    // For example, scenarioName "Login" with exampleRow "row 2" gives "Login row 2". A plain
    // scenario keeps its bare name.
    return exampleRow == null ? scenarioName : scenarioName + " " + exampleRow;
  }

  public String getFeatureName() {
    return featureName;
  }

  public String getScenarioName() {
    return scenarioName;
  }

  public String getScenarioNamePlain() {
    return scenarioNamePlain;
  }

  public String getScenarioKeyword() {
    return scenarioKeyword;
  }

  public List<String> getTags() {
    return tags;
  }

  public JSONObject getMeta() {
    JSONObject feature = new JSONObject();
    feature.put("name", featureName);
    // String.valueOf turns a null featureUri into the text "null" here instead of throwing.
    feature.put("path", String.valueOf(featureUri));
    JSONObject scenario = new JSONObject();
    scenario.put("name", getNameWithExamples());
    JSONObject meta = new JSONObject();
    meta.put("feature", feature);
    meta.put("scenario", scenario);
    meta.put("steps", steps);
    return meta;
  }

  /** The feature file relative to the working directory, and to {@code gitRoot} where given. */
  public JSONObject getFeatureFile(String gitRoot) {
    // An opaque URI such as "file:features/a.feature" has a null path, so the scheme-specific part
    // "features/a.feature" is used. Paths.get then resolves that against the working directory.
    String path = featureUri.getPath() != null ? featureUri.getPath() : featureUri.getSchemeSpecificPart();
    Path file = Paths.get(path).toAbsolutePath().normalize();
    JSONObject featureFile = new JSONObject();
    featureFile.put("file_name", relative(Paths.get(System.getProperty("user.dir")), file));
    // With no gitRoot, vc_filepath repeats file_name, so both keys are always present.
    featureFile.put(
        "vc_filepath", gitRoot == null ? featureFile.get("file_name") : relative(Paths.get(gitRoot), file));
    return featureFile;
  }

  private static String relative(Path base, Path file) {
    Path root = base.toAbsolutePath().normalize();
    // startsWith compares whole path elements, so /work2/x is not treated as lying under /work.
    // For example, base /work and file /work/features/a.feature give "features/a.feature". A file
    // outside base keeps its absolute path.
    return file.startsWith(root) ? root.relativize(file).toString() : file.toString();
  }

  public String getTestCaseStatus() {
    return testCaseStatus;
  }

  public void setTestCaseStatus(String testCaseStatus) {
    this.testCaseStatus = testCaseStatus;
  }

  public Throwable getFailureThrowable() {
    return failureThrowable;
  }

  public void setFailureThrowable(Throwable failureThrowable) {
    this.failureThrowable = failureThrowable;
  }
}
