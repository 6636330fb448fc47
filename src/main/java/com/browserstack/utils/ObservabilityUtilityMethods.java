/*
 * Gathers test-observability data for TestNG runs and sends it as JSON events: it reads git
 * metadata from the nearest enclosing .git directory, detects the CI system from environment
 * variables, and turns TestNG results, hooks and driver capabilities into event objects. Events go
 * out through requestToTestOpsV2 on two shared OkHttp clients, or are handed to RequestBatcher
 * when batching is requested. The bearer token is the JWT that setTestOpsAuth stores in system
 * properties after a successful launchTestSession call, so that call must come before any other
 * event can be sent. Per-thread maps in CurrentTestMap, BrowserStackDriverMap and
 * CurrentCucumberDataMap, keyed by the thread id cast to int, tie screenshots, hooks and platform
 * details to the test running on the same thread.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

public class ObservabilityUtilityMethods {
    /**
     * Used both to build paths and to join the parts of a split path back together in findGitRoot.
     */
    private static String fileSeparator = System.getProperty("file.separator");
    /**
     * Static fields are initialised in textual order, so this must stay below fileSeparator;
     * getFileSeparatorRegex reads that field and would get null if the two lines were swapped.
     */
    private static String fileSeparatorRegex = getFileSeparatorRegex();
    /**
     * Every endpoint except screenshots uses this client. The screenshot client is a separate
     * instance with its own dispatcher, so screenshot uploads and event requests do not wait in
     * one shared queue of two.
     */
    private static OkHttpClient keepAliveClient = getHttpKeepAliveClient();
    private static OkHttpClient screenshotClient = getHttpKeepAliveClient();

    /**
     * String.split takes a regular expression, and a lone backslash is not a valid pattern, so on
     * Windows the escaped form is returned. A forward slash has no special meaning in a regex and
     * is returned unchanged.
     */
    private static String getFileSeparatorRegex() {
        if (fileSeparator.equals("\\")) {
            // while splitting the filepath with "\"
            // we should use regex of this type
            return "\\\\";
        }

        return fileSeparator; //  for MaC or linux
    }

    /**
     * Each call builds a new Dispatcher and ConnectionPool, so each client has its own limits: at
     * most 2 requests run at once, and up to 2 idle connections are kept for 60 seconds so later
     * requests can reuse them.
     */
    private static OkHttpClient getHttpKeepAliveClient() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(2);
        return new OkHttpClient
            .Builder()
            .connectionPool(new ConnectionPool(2, 60, TimeUnit.SECONDS))
            .dispatcher(dispatcher)
            .build();
    }

    /**
     * Walks up the directory tree until it finds a .git entry, returning that directory or null.
     * Example with .git in /home/u/proj and a start of /home/u/proj/src: the split gives ["",
     * "home", "u", "proj", "src"], dropping the last part and joining gives /home/u/proj, and the
     * check there succeeds. Without any .git, /home eventually splits to ["", "home"], joins to
     * "", and the recursion stops with null.
     */
    private static String findGitRoot(String currentDir) {
        // The empty string and a bare separator are the two points where the walk can go no
        // higher. On Windows, "C:" splits to one part and joins to "", so that also ends here.
        if (currentDir.equals("") || currentDir.equals(fileSeparator) || currentDir == null) {
            return null;
        }

        // Only existence is checked, so a .git entry that is a plain file matches as well as a
        // directory.
        Path gitPath = Paths.get(currentDir + fileSeparator + ".git");
        if (Files.exists(gitPath)) {
            return currentDir;
        }

        String[] currentDirParts = currentDir.split(fileSeparatorRegex);
        // Keeps every part but the last, giving the parent directory without relying on Path
        // parent lookups.
        String root = Arrays
            .stream(currentDirParts)
            .limit(currentDirParts.length - 1)
            .collect(Collectors.joining(fileSeparator));
        return findGitRoot(root);
    }

    /**
     * Returns an empty object when no repository is found, so callers must cope with every key
     * being absent. If JGit throws an IOException part way through, the keys set before the
     * failure are kept and the rest are missing.
     */
    public static JSONObject getGitInfo() {
        JSONObject gitInfo = new JSONObject();

        // verify if this is a git repository
        String gitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
        if (gitRoot != null) {
            gitInfo.put("name", "git");
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            // The repository is closed by try-with-resources when the block ends. readEnvironment
            // lets the usual GIT_* environment variables affect how the repository is opened.
            try (Repository repository = builder.setGitDir(new File(gitRoot + fileSeparator + ".git"))
                                           .readEnvironment()
                                           .findGitDir()
                                           .build()
            ) {
                // Top Level Git information extraction
                // HEAD holds the commit on a branch and when detached; before the first commit it holds none
                Ref ref = repository.exactRef("HEAD");
                // A repository with no commits yet has no object id for HEAD, so sha, short_sha
                // and all commit fields are left out.
                if (ref.getObjectId() != null) {
                    gitInfo.put("sha", ref.getObjectId().getName());
                    // Takes the first 7 hex characters of the 40-character commit id, the usual
                    // abbreviated form.
                    gitInfo.put("short_sha", gitInfo.get("sha").toString().substring(0, 7));
                }

                // getFullBranch returns a ref such as refs/heads/main, and only the part after the
                // last slash is kept: refs/heads/feature/login gives "login". When HEAD is
                // detached it holds a commit id with no slash, and that id becomes the branch
                // value.
                List<String> branches = Arrays.asList(repository.getFullBranch().toString().split("/"));
                gitInfo.put("branch", branches.get(branches.size() - 1));

                // The same root is reported for both keys; this code makes no distinction between
                // a shared git dir and a worktree dir.
                gitInfo.put("common_git_dir", gitRoot);
                gitInfo.put("worktree_git_dir", gitRoot);

                RevCommit commit = null;
                // RevWalk parses the commit object to reach its message and identities and is
                // closed when the block ends.
                try (RevWalk walk = new RevWalk(repository)) {
                    commit = ref.getObjectId() != null ? walk.parseCommit(ref.getObjectId()) : null;
                    walk.dispose();
                }

                // Process the commit
                if (commit != null) {
                    gitInfo.put("commit_message", commit.getFullMessage());

                    PersonIdent committerIdent = commit.getCommitterIdent();
                    // The email address is preferred, and the committer's name is used only when
                    // there is no email.
                    gitInfo.put("committer",
                        committerIdent.getEmailAddress() != null ? committerIdent.getEmailAddress() : committerIdent.getName()
                    );

                    PersonIdent authorIdent = commit.getAuthorIdent();
                    gitInfo.put("author", authorIdent.getEmailAddress() != null ? authorIdent.getEmailAddress() : authorIdent.getName());
                }

                // Remotes come from the [remote "name"] sections of the repository config. A
                // section without a url key gives a null url entry rather than being skipped.
                Config storedConfig = repository.getConfig();
                // remotes
                Set<String> remotes = storedConfig.getSubsections("remote");
                List<JSONObject> remotesList = new ArrayList<>();
                for (String remote : remotes) {
                    String remoteUrl = storedConfig.getString("remote", remote, "url");
                    JSONObject remoteInfo = new JSONObject();
                    remoteInfo.put("name", remote);
                    remoteInfo.put("url", remoteUrl);
                    remotesList.add(remoteInfo);
                }

                gitInfo.put("remotes", remotesList);

                // Tags are always sent as explicit JSON nulls, so the keys are present with no
                // value.
                gitInfo.put("tag", null);
                gitInfo.put("last_tag", null);

            }
            catch (IOException e) {
                // Only IOException is caught here, and it is written to the debug log instead of
                // being thrown, so git problems never stop the run.
                LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating version control data : " + getStackTraceAsString(e) + "\n"
                    , false, true
                );
            }
        }

        return gitInfo;
    }

    /**
     * Builds the tag list in three steps: the plain CUSTOM_TAG variable, then every
     * CUSTOM_TAG_<digits> variable, then the configured tags. Example: CUSTOM_TAG=smoke and
     * CUSTOM_TAG_1=nightly give [smoke, nightly] followed by the config tags. Duplicates are kept,
     * and the numbered variables follow the environment map's iteration order, not their numbers.
     */
    public static ArrayList<String> getCustomTags(BrowserStackConfig config) {
        ArrayList<String> result = new ArrayList<>();

        Map<String, String> environmentTags = System.getenv();
        if (environmentTags.get("CUSTOM_TAG") != null && environmentTags.get("CUSTOM_TAG").length() > 0) {
            result.add(environmentTags.get("CUSTOM_TAG"));
        }

        for (Map.Entry<String, String> env : environmentTags.entrySet()) {
            // The pattern needs only digits after the last underscore, so CUSTOM_TAG_A is ignored,
            // and variables with empty values are skipped.
            if (env.getKey().matches("^CUSTOM_TAG_\\d+$") && env.getValue().length() > 0) result.add(env.getValue());
        }

        if (config.getObservabilityCustomTags().size() > 0) {
            result.addAll(config.getObservabilityCustomTags());
        }

        return result;
    }

    /**
     * Tries each CI system in a fixed order, and the first match wins. Every matched branch writes
     * the same four keys (name, build_url, job_name, build_number), using null where a system
     * gives no value. If nothing matches, an empty object is returned.
     */
    public static JSONObject getCiInfo() {
        JSONObject ciInfo = new JSONObject();
        Map<String, String> envVariables = System.getenv();

        // && binds tighter than ||, so this means (JENKINS_URL set and non-empty) or (JENKINS_HOME
        // set and non-empty); either variable alone is enough.
        if (envVariables.get("JENKINS_URL") != null
            && envVariables.get("JENKINS_URL").getClass().getSimpleName().equals("String")
            && envVariables.get("JENKINS_URL").length() > 0
            || envVariables.get("JENKINS_HOME") != null
            && envVariables.get("JENKINS_HOME").getClass().getSimpleName().equals("String")
            && envVariables.get("JENKINS_HOME").length() > 0
        ) {
            ciInfo.put("name", "Jenkins");
            ciInfo.put("build_url", envVariables.get("BUILD_URL"));
            ciInfo.put("job_name", envVariables.get("JOB_NAME"));
            ciInfo.put("build_number", envVariables.get("BUILD_NUMBER"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("CIRCLECI") != null
            && envVariables.get("CIRCLECI").equals("true")
        ) {
            ciInfo.put("name", "CircleCI");
            ciInfo.put("build_url", envVariables.get("CIRCLE_BUILD_URL"));
            ciInfo.put("job_name", envVariables.get("CIRCLE_JOB"));
            ciInfo.put("build_number", envVariables.get("CIRCLE_BUILD_NUM"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("TRAVIS") != null
            && envVariables.get("TRAVIS").equals("true")
        ) {
            ciInfo.put("name", "Travis CI");
            ciInfo.put("build_url", envVariables.get("TRAVIS_BUILD_WEB_URL"));
            ciInfo.put("job_name", envVariables.get("TRAVIS_JOB_NAME"));
            ciInfo.put("build_number", envVariables.get("TRAVIS_BUILD_NUMBER"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("CI_NAME") != null
            && envVariables.get("CI_NAME").equals("codeship")
        ) {
            ciInfo.put("name", "Codeship");
            ciInfo.put("build_url", null);
            ciInfo.put("job_name", null);
            ciInfo.put("build_number", null);
        }
        else if (envVariables.get("BITBUCKET_BRANCH") != null && envVariables.get("BITBUCKET_COMMIT") != null) {
            ciInfo.put("name", "Bitbucket");
            ciInfo.put("build_url", envVariables.get("BITBUCKET_GIT_HTTP_ORIGIN"));
            ciInfo.put("job_name", null);
            ciInfo.put("build_number", envVariables.get("BITBUCKET_BUILD_NUMBER"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("DRONE") != null
            && envVariables.get("DRONE").equals("true")
        ) {
            ciInfo.put("name", "Drone");
            ciInfo.put("build_url", envVariables.get("DRONE_BUILD_LINK"));
            ciInfo.put("job_name", null);
            ciInfo.put("build_number", envVariables.get("DRONE_BUILD_NUMBER"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("SEMAPHORE") != null
            && envVariables.get("SEMAPHORE").equals("true")
        ) {
            ciInfo.put("name", "Semaphore");
            ciInfo.put("build_url", envVariables.get("SEMAPHORE_ORGANIZATION_URL"));
            ciInfo.put("job_name", envVariables.get("SEMAPHORE_JOB_NAME"));
            ciInfo.put("build_number", envVariables.get("SEMAPHORE_JOB_ID"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("GITLAB_CI") != null
            && envVariables.get("GITLAB_CI").equals("true")
        ) {
            ciInfo.put("name", "GitLab");
            ciInfo.put("build_url", envVariables.get("CI_JOB_URL"));
            ciInfo.put("job_name", envVariables.get("CI_JOB_NAME"));
            ciInfo.put("build_number", envVariables.get("CI_JOB_ID"));
        }
        else if (envVariables.get("CI") != null
            && envVariables.get("CI").equals("true")
            && envVariables.get("BUILDKITE") != null
            && envVariables.get("BUILDKITE").equals("true")
        ) {
            ciInfo.put("name", "Buildkite");
            ciInfo.put("build_url", envVariables.get("BUILDKITE_BUILD_URL"));
            // The step label is preferred, and the pipeline name is used when no label is set.
            ciInfo.put(
                "job_name",
                envVariables.get("BUILDKITE_LABEL") != null
                    ? envVariables.get("BUILDKITE_LABEL")
                    : envVariables.get("BUILDKITE_PIPELINE_NAME")
            );
            ciInfo.put("build_number", envVariables.get("BUILDKITE_BUILD_NUMBER"));
        }
        else if (envVariables.get("TF_BUILD") != null && envVariables.get("TF_BUILD").equals("True")) {
            ciInfo.put("name", "Visual Studio Team Services");
            ciInfo.put(
                "build_url",
                envVariables.get("SYSTEM_TEAMFOUNDATIONSERVERURI") + envVariables.get("SYSTEM_TEAMPROJECTID")
            );
            ciInfo.put("job_name", envVariables.get("SYSTEM_DEFINITIONID"));
            ciInfo.put("build_number", envVariables.get("BUILD_BUILDID"));
        }

        return ciInfo;
    }

    /**
     * Index 0 is the JWT and index 1 the build hashed id, read back from the system properties
     * that setTestOpsAuth writes. Both are null before a launch succeeds, and requestToTestOpsV2
     * then returns without sending because its auth argument is null.
     */
    public static ArrayList<String> getTestOpsAuth() {
        ArrayList<String> result = new ArrayList<String>();

        result.add(System.getProperty("OBSERVABILITY_JWT"));
        result.add(System.getProperty("OBSERVABILITY_BUILD_HASHED_ID"));

        return result;
    }

    /**
     * Needs at least two elements and reads the optional third as the screenshot flag. System
     * properties are process-wide, so the values stored here are shared by every thread that later
     * calls getTestOpsAuth.
     */
    public static void setTestOpsAuth(ArrayList<String> data) {
        System.setProperty("OBSERVABILITY_JWT", data.get(0));
        System.setProperty("OBSERVABILITY_BUILD_HASHED_ID", data.get(1));
        if (data.size() >= 3)
            System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", data.get(2));
        LogReportingAPI.observabilityDebug(
            "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Build creation successfull!\n", false, false
        );
    }

    /**
     * Sends one request, or queues it. A batched POST is handed to RequestBatcher and the method
     * returns at once. Otherwise it runs a synchronous POST or PUT and reads the response body,
     * and for a launchTestSession call it parses that body to store the credentials through
     * setTestOpsAuth. Every Throwable is caught and logged, so a failed upload never reaches the
     * test code.
     */
    public static void requestToTestOpsV2(
        String method,
        String requestType,
        String auth,
        String endpoint,
        String data,
        Boolean shouldBatch
    ) {
        // A missing token ends the call silently, with no request made and nothing logged.
        if (auth == null || auth.length() <= 0) return;

        Response response = null;
        String body = null;
        // Only the exact screenshots endpoint gets the separate client; any other endpoint uses
        // keepAliveClient.
        OkHttpClient client = (endpoint.equals("api/v1/screenshots") ? screenshotClient : keepAliveClient);

        try {
            RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                data
            );
            String authToken;
            // The launch call uses Basic authentication with the auth string Base64-encoded
            // exactly as given, so the caller must pass it already in the form the Basic scheme
            // expects. Every later call sends the stored JWT as a Bearer token.
            if (requestType.equals("launchTestSession")) {
                authToken = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
            } else
                authToken = "Bearer " + auth;

            if (method.equals("POST")) {
                // shouldBatch is unboxed here, so a null value throws and ends in the catch block.
                // The batcher gets the finished Authorization header and the client, and it does
                // the sending later, so no response is parsed and no success line is logged for
                // batched events.
                if (shouldBatch) {
                    RequestBatcher requestBatcher = RequestBatcher.checkAndGetInstance(authToken, client);
                    requestBatcher.pushToBatch(data);
                    return;
                }
                response = client
                    .newCall(
                        new Request.Builder()
                            .url(Constants.OBSERVABILITY_API_URL + "/" + endpoint)
                            .post(requestBody)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("X-BSTACK-TESTOPS", "true")
                            .addHeader("Authorization", authToken)
                            .addHeader("Accept", "application/json")
                            .build()
                    )
                    .execute();

                body = response.body().string();
            }
            else if (method.equals("PUT")) {
                response = client
                    .newCall(
                        new Request.Builder()
                            .url(Constants.OBSERVABILITY_API_URL + "/" + endpoint)
                            .put(requestBody)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("X-BSTACK-TESTOPS", "true")
                            .addHeader("Authorization", authToken)
                            .addHeader("Accept", "application/json")
                            .build()
                    )
                    .execute();

                body = response.body().string();
            }

            // stopBuildUpstream responses are never parsed. Every other type is parsed as a JSON
            // object, so a response that is not an object throws here and is logged by the catch
            // block.
            if (!requestType.equals("stopBuildUpstream")) {
                JSONParser parser = new JSONParser();
                JSONObject jsonObject = (JSONObject) parser.parse(body);

                if (requestType.equals("launchTestSession")) {
                    ArrayList<String> data_json = new ArrayList<>();
                    if (jsonObject.get("jwt") != null) data_json.add(jsonObject.get("jwt").toString());
                    if (jsonObject.get("build_hashed_id") != null) data_json.add(jsonObject.get("build_hashed_id").toString());
                    if (jsonObject.get("allow_screenshots") != null) data_json.add(jsonObject.get("allow_screenshots").toString());

                    // Success needs at least two of the three fields. Example: a body with jwt and
                    // build_hashed_id stores both; a body with only jwt goes to the error branch
                    // and its message is logged.
                    if (data_json.size() >= 2) {
                        setTestOpsAuth(data_json);
                    } else if (response != null) {
                        // Appending "" turns a missing key into the text "null" instead of
                        // throwing.
                        String errType = jsonObject.get("errorType") + "";
                        String errMessage = jsonObject.get("message") + "";
                        // Only ERROR_ACCESS_DENIED is logged at info level; every other error
                        // type, known or not, is logged as an error.
                        switch (errType) {
                            case "ERROR_INVALID_CREDENTIALS":
                                LogReportingAPI.CONSOLE_LOGGER.error(errMessage);
                                break;
                            case "ERROR_ACCESS_DENIED":
                                LogReportingAPI.CONSOLE_LOGGER.info(errMessage);
                                break;
                            case "ERROR_SDK_DEPRECATED":
                                LogReportingAPI.CONSOLE_LOGGER.error(errMessage);
                                break;
                            default:
                                LogReportingAPI.CONSOLE_LOGGER.error(errMessage);
                        }
                    }
                    else {
                        LogReportingAPI.CONSOLE_LOGGER.error("Data upload to BrowserStack Test Observability failed.");
                    }
                }
            }

            // The success line is written whenever no exception was thrown; the HTTP status code
            // is not checked.
            if (!requestType.equals("launchTestSession")) {
                LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] " + requestType + " event successfull!\n",
                    false,
                    false
                );
            }
        } catch (Throwable e) {
            // A 401 prints the server's body, which is set only if it was read before the failure;
            // any other failure prints the exception itself.
            if (response != null && response.code() == 401) {
                LogReportingAPI.CONSOLE_LOGGER.error("[ OBSERVABILITY ] " + body + "\n");
            } else {
                LogReportingAPI.CONSOLE_LOGGER.error(
                    "[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN " + requestType + " REQUEST TO TEST OBSERVABILITY : " + e + "\n"
                );
            }
        }
    }

    /**
     * Sends one request with HttpURLConnection, with no batching and no shared client. A body is
     * written for every method, and any error, including an error status that makes getInputStream
     * throw, goes to the debug log instead of the console.
     */
    public static void requestToTestOps(
        String method,
        String requestType,
        String auth,
        String endpoint,
        String data
    ) {
        if (auth == null || auth.length() <= 0) return;

        try {
            URL url = new URL(Constants.OBSERVABILITY_API_URL + "/" + endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-BSTACK-TESTOPS", "true");

            if (requestType.equals("launchTestSession")) {
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
            } else
                conn.setRequestProperty("Authorization", "Bearer " + auth);

            conn.setRequestProperty("Accept", "application/json");
            // setDoOutput must be set before getOutputStream, or the connection refuses to give an
            // output stream for the body.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = data.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                if (!requestType.equals("stopBuildUpstream")) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without newlines before parsing; that does
                        // not change the meaning of well-formed JSON outside string values.
                        response.append(responseLine.trim());
                    }

                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = (JSONObject) parser.parse(response.toString());

                    if (requestType.equals("launchTestSession")) {
                        ArrayList<String> data_json = new ArrayList<>();
                        if (jsonObject.get("jwt") != null) data_json.add(jsonObject.get("jwt").toString());
                        if (jsonObject.get("build_hashed_id") != null) data_json.add(jsonObject.get("build_hashed_id").toString());

                        // Unlike the V2 path, this stores the result when even one of the two
                        // fields is present, and it never reads allow_screenshots.
                        if (data_json.size() > 0) setTestOpsAuth(data_json);
                    }
                }
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN " + requestType + " REQUEST TO TEST OBSERVABILITY : " + getStackTraceAsString(e) + "\n",
                false,
                true
            );
        }
    }

    /**
     * Wraps one screenshot in a LogCreated event and sends it at once, unbatched, on the
     * screenshot client. The run id prefers the hook now running on this thread, then the current
     * test, then the last test that finished here, so a screenshot taken in an after-method hook
     * is linked to that hook and one taken just after a test ends is linked to that test.
     */
    public static void processScreenshot(String screenshotData) {
        try {
            JSONObject logBrowser = new JSONObject();
            logBrowser.put("event_type", "LogCreated");

            JSONObject logObject = new JSONObject();
            logObject.put("timestamp", Instant.now().toString());
            logObject.put("kind", "TEST_SCREENSHOT");

            String currentHookId = CurrentTestMap.getCurrentHookMap().get((int) Thread.currentThread().getId());
            String currentTestId = CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId());
            if (currentTestId == null) {
                currentTestId = CurrentTestMap.getLastTestMap().get((int) Thread.currentThread().getId());
            }

            logObject.put("test_run_uuid", currentHookId != null ? currentHookId : currentTestId);
            logObject.put("message", screenshotData);

            ArrayList<JSONObject> logs = new ArrayList<>();
            logs.add(logObject);
            logBrowser.put("logs", logs);

            JSONArray logData = new JSONArray();
            logData.add(logBrowser);

            // Nothing is sent unless a config instance exists and reports an active session.
            if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession())
                requestToTestOpsV2(
                    "POST",
                    "Screenshot:LogCreated",
                    ObservabilityUtilityMethods.getTestOpsAuth().get(0),
                    "api/v1/screenshots",
                    logData.toJSONString(),
                    false
                );
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating screenshot data : " + getStackTraceAsString(e) + "\n",
                false,
                true
            );
        }
    }

    /**
     * Turns test parameters into strings for the event: null gives "null", strings, Integers and
     * Booleans use their own text, arrays are dropped, and anything else is serialised with Gson.
     * Example: [null, "a", 3, new int[]{1}, a map {k=1}] gives ["null", "a", "3", "{\"k\":1}"],
     * which is shorter than the input, so positions need not line up. A Gson failure is logged and
     * that parameter is skipped.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getDestructuredDPParameters(ArrayList<Object> parameters) {
        // Parameters are not reported for Cucumber-TestNG sessions
        if (BrowserStackConfig.getInstance().isOBSSupportedTestNGCucumberSession()) {
            return new ArrayList<String>();
        }

        if (parameters.size() <= 0) {
            return new ArrayList<String>();
        }

        ArrayList<String> result = new ArrayList<>();

        for(Object parameter : parameters) {
            if (parameter == null || parameter instanceof String) {
                result.add(String.valueOf(parameter));
            } else if (parameter instanceof Integer) {
                result.add(parameter.toString());
            } else if (parameter instanceof Boolean) {
                result.add(parameter.toString());
            } else if (parameter.getClass().isArray()) {
                continue;
            } else if (parameter instanceof Object){
                try {
                    Gson gsonObject = new Gson();
                    result.add(gsonObject.toJson(parameter));
                } catch (Throwable e) {
                    LogReportingAPI.observabilityDebug(
                        "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching parameters with error : " + getStackTraceAsString(e) + "\n"
                        , false, true
                    );
                }
            }
        }

        return result;
    }

    /**
     * Recursively copies a capabilities map into a JSONObject. Strings and Booleans are kept as
     * they are; any other value is converted to a Map by Jackson and copied again. Values that
     * cannot become a map fall back to their toString, so a map {timeouts={implicit=0}} gives
     * {"timeouts":{"implicit":"0"}}, with the number turned into text. A null value throws inside
     * the loop; the error is logged and the entries copied so far are returned.
     */
    private static JSONObject toJsonObject(Map<String, ?> map) {
        JSONObject result = new JSONObject();

        try {
            map.forEach((key, value) -> {
                if (!value.getClass().getSimpleName().equals("Boolean") && !value.getClass().getSimpleName().equals("String")) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        result.put(key, toJsonObject(objectMapper.convertValue(value, Map.class)));
                    } catch (Exception e) {
                        result.put(key, value.toString() != null ? value.toString() : new JSONObject());
                    }
                } else result.put(key, value);
            });
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching capabilities with error : " + getStackTraceAsString(e) + "\n"
                , false, true
            );
        }

        return result;
    }

    /**
     * Scans every file under root on each call and returns the first path containing the class
     * path plus a dot, skipping build/classes and target/test-classes so that compiled .class
     * copies are not chosen. Example: prefix com/acme/LoginTest matches
     * .../src/test/java/com/acme/LoginTest.java but not LoginTestHelper.java. The listing order is
     * not defined, so when several files match, which one comes back is not fixed. Returns null
     * when nothing matches or the scan fails.
     */
    private static String findSourceFile(String root, String filePathPrefix) {
        String buildClassPath = "build" + fileSeparator + "classes";
        String targetClassPath = "target" + fileSeparator + "test-classes";

        try {
            // A null extension array means files of every type are listed, and true makes the
            // listing recursive.
            Collection<File> files = FileUtils.listFiles(new File(root), null, true);

            for (File file : files) {
                String absolutePath = file.getAbsolutePath();
                if (absolutePath.contains(buildClassPath) || absolutePath.contains(targetClassPath) || !absolutePath.contains(filePathPrefix + ".")) {
                    continue;
                }

                return absolutePath;
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in fetching filepath with error : " + getStackTraceAsString(e) + "\n"
                , false, true
            );
        }

        return null;
    }

    /**
     * Returns the suite name first and then each parent in turn, for example [child, parent,
     * root]; callers reverse the list so the outermost suite comes first.
     */
    private static ArrayList<String> getSuiteNames(XmlSuite suite) {
        ArrayList<String> list = new ArrayList<String>();
        if (suite == null) {
            return list;
        }

        list.add(suite.getName());
        list.addAll(getSuiteNames(suite.getParentSuite()));
        return list;
    }

    /**
     * Prints the full trace, including causes, into a string. If printing itself fails, it falls
     * back to the throwable's toString.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        String stackTraceString;
        try {
            StringWriter stackTraceStringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stackTraceStringWriter);
            throwable.printStackTrace(writer);
            stackTraceString = stackTraceStringWriter.toString();
        } catch (Throwable e) {
            stackTraceString = throwable.toString();
        }

        return stackTraceString;
    }

    /**
     * Sends one CBTSessionCreated event linking the driver's session and platform details to the
     * test now running on this thread, and does nothing without both a driver and a current test
     * id. Under shouldPatch the details go under the browserstack key, otherwise under local_grid,
     * and the event is queued as a batched POST.
     */
    @SuppressWarnings("unchecked")
    public static void sendPlatformDetails(RemoteWebDriver driver) {
        String testAnalyticsId = CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId());
        if (driver == null || testAnalyticsId == null) {
            return;
        }

        JSONObject platformDataContainer = new JSONObject();
        try {
            BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
            JSONObject platformDataObject = new JSONObject();
            JSONObject integrations = new JSONObject();
            JSONObject payload = new JSONObject();

            // The container gets its fields only near the end, so an exception anywhere before
            // then leaves it empty and the catch block returns without sending.
            platformDataObject.put("session_id", driver.getSessionId().toString());
            if (driver.getCapabilities() != null) {
                JSONObject capabilities = ObservabilityUtilityMethods.toJsonObject(driver.getCapabilities().asMap());
                // The desired sub-map, if the driver reports one, is read later to correct a LINUX
                // platform value.
                JSONObject desiredCapabilities = (JSONObject)capabilities.get("desired");
                platformDataObject.put("capabilities", capabilities);
                // Null when shouldPatch is off. Otherwise "app-automate" if an app or appium:app
                // capability exists or app options are configured and non-empty, else "automate".
                // && binds tighter than ||, so the emptiness check applies only to the app
                // options.
                platformDataObject.put("product", configInstance != null && configInstance.shouldPatch() ? (capabilities.get("appium:app") != null || capabilities.get("app") != null || configInstance.getAppOptions() != null && !configInstance.getAppOptions().isEmpty() ? "app-automate" : "automate") : null);
                try {
                    // MAC is reported as "OS X", and any other platformName is copied as it is.
                    platformDataObject.put("platform", capabilities.get("platformName") != null ? (capabilities.get("platformName").toString().equals("MAC") ? "OS X" : capabilities.get("platformName").toString()) : null);
                    // A LINUX value is replaced by the platformName asked for in the desired
                    // capabilities, so a device reported as LINUX but requested as Android is
                    // reported as Android. The comparison with the text "null" guards against
                    // values that were turned into the string "null".
                    if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("LINUX") && desiredCapabilities != null && desiredCapabilities.get("platformName") != null && !desiredCapabilities.get("platformName").toString().equals("null")) {
                        platformDataObject.put("platform", desiredCapabilities.get("platformName").toString());
                    }

                    // For OS X with a device name, a name containing "iPhone" gives "iOS", and any
                    // other device name, for example an iPad model, becomes the platform itself.
                    if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("OS X") && capabilities.get("deviceName") != null && !capabilities.get("deviceName").toString().equals("null")) {
                        platformDataObject.put("platform", capabilities.get("deviceName").toString().contains("iPhone") ? "iOS" : capabilities.get("deviceName").toString());
                    }

                    if (capabilities.get("deviceName") != null && !capabilities.get("deviceName").equals("null")) {
                        platformDataObject.put("device_name", capabilities.get("deviceName"));
                    }

                    // For iPhones the device name is replaced by the udid capability, which is
                    // null when the driver does not report one.
                    if (platformDataObject.get("device_name") != null && platformDataObject.get("device_name").toString().toLowerCase().contains("iphone")) {
                        platformDataObject.put("device_name", capabilities.get("udid"));
                    }
                } catch (Throwable ignored) {
                }

                // This runs outside the inner try, so the version and browser fields are still
                // filled even when the platform steps above failed.
                platformDataObject.put("platform_version", driver.getCapabilities().getCapability("platformVersion"));
                platformDataObject.put("browser", driver.getCapabilities().getBrowserName() != null ? driver.getCapabilities().getBrowserName().toString() : null);
                platformDataObject.put("browser_version", driver.getCapabilities().getCapability("browserVersion"));
            }

            if (configInstance != null && configInstance.shouldPatch()) {
                integrations.put("browserstack", platformDataObject);
            } else {
                integrations.put("local_grid", platformDataObject);
            }

            payload.put("integrations", integrations);
            payload.put("uuid", testAnalyticsId);
            platformDataContainer.put("event_type", "CBTSessionCreated");
            platformDataContainer.put("test_run", payload);
            if (platformDataObject.isEmpty()) {
                return;
            }
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating platform details : " + getStackTraceAsString(e) + "\n", false, true);
            if (platformDataContainer.isEmpty()) {
                return;
            }
        }

        try {
            if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession()) {
                // Errors from sending are ignored silently; any failure inside the V2 call has
                // already been logged there.
                requestToTestOpsV2("POST", "PlatformDetails:DriverCreated", getTestOpsAuth().get(0), "api/v1/event", platformDataContainer.toJSONString(), true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the configuration kinds in a fixed order and returns the first match; a method that
     * is none of them, such as an ordinary test, gives null.
     */
    public static String getHookTypeForMethod(ITestNGMethod method) {
        String hookType = null;

        if (method.isBeforeClassConfiguration()) {
            hookType = "BEFORE_CLASS";
        } else if (method.isBeforeGroupsConfiguration()) {
            hookType = "BEFORE_GROUPS";
        } else if (method.isBeforeMethodConfiguration()) {
            hookType = "BEFORE_METHOD";
        } else if (method.isBeforeSuiteConfiguration()) {
            hookType = "BEFORE_SUITE";
        } else if (method.isBeforeTestConfiguration()) {
            hookType = "BEFORE_TEST";
        } else if (method.isAfterClassConfiguration()) {
            hookType = "AFTER_CLASS";
        } else if (method.isAfterGroupsConfiguration()) {
            hookType = "AFTER_GROUPS";
        } else if (method.isAfterMethodConfiguration()) {
            hookType = "AFTER_METHOD";
        } else if (method.isAfterSuiteConfiguration()) {
            hookType = "AFTER_SUITE";
        } else if (method.isAfterTestConfiguration()) {
            hookType = "AFTER_TEST";
        }

        return hookType;
    }

    /**
     * Sends HookRunFinished for every before-hook recorded on this thread and links each one to
     * the test: customUUID when it is neither null nor the text "null", otherwise the result's
     * testAnalyticsId. populateTestDataForBSTestOps calls back here only for test-end events, and
     * the hook events it builds use HookRunFinished, so the calls do not recurse.
     */
    private static void reportBeforeHooksFinished(ITestResult result, String customUUID) {
        try {
            ArrayList<IInvokedMethod> beforeHooksList = CurrentTestMap.getBeforeHooksMap().get((int) Thread.currentThread().getId());
            if (beforeHooksList == null) {
                return;
            }

            ArrayList<String> testOpsAuth = getTestOpsAuth();

            beforeHooksList.forEach(hookOfInvokedMethod -> {
                ITestResult hookOfTestResult = hookOfInvokedMethod.getTestResult();
                hookOfTestResult.setAttribute("testUUIDMapped", customUUID != null && !customUUID.equals("null") ? customUUID : result.getAttribute("testAnalyticsId"));
                ITestNGMethod hookOfMethod = hookOfInvokedMethod.getTestMethod();

                try {
                    // Each hook is sent on its own, so one that fails to build or send is skipped
                    // without stopping the others.
                    requestToTestOpsV2("POST", "HookRunFinished", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(hookOfTestResult, hookOfMethod, "HookRunFinished").toJSONString(), true);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating Before Method data : " + getStackTraceAsString(e) + "\n", false, true);
        }

        // Runs after the try block so the list is cleared even on failure, and each hook is
        // reported only once.
        CurrentTestMap.removeFromBeforeHooksMap((int) Thread.currentThread().getId());
    }

    /**
     * Builds a skipped TestRunFinished event for a test that TestNG will not run. A new random
     * uuid is created and before-hooks are flushed against it first. The result is skipped with
     * zero duration, and the name ends with " [ enabled = false ]". test_run is attached only as
     * the last step, so any exception leaves an object holding just event_type.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject reportDisabledTests(ITestContext context, ITestNGMethod method) {
        String testAnalyticsId = UUID.randomUUID().toString();
        ObservabilityUtilityMethods.reportBeforeHooksFinished(null, testAnalyticsId);
        JSONObject testRunObject;
        String testName;
        String suiteName;
        String filePath;

        JSONObject testResultObject = new JSONObject();
        try {
            testResultObject.put("event_type", "TestRunFinished");
            testRunObject = new JSONObject();
            testRunObject.put("framework", "TestNG");
            testRunObject.put("uuid", testAnalyticsId);
            testName = method.getConstructorOrMethod().getMethod().getAnnotation(Test.class).testName();
            // The method name is followed by the annotation's testName when one is set: "login"
            // with testName "Login works" gives "login : Login works".
            testRunObject.put("name", (method.getMethodName() != null ? method.getMethodName() : method.getTestClass().getXmlTest().getName()) + (testName != null && !testName.equals("") ? " : " + testName : ""));
            suiteName = context.getCurrentXmlTest().getName().toString();
            // With shouldPatch on, the last two characters of the XML test name are dropped, so
            // "SmokeTest01" becomes "SmokeTest". With shouldPatch off, names of two characters or
            // fewer get no rerun parameter. A name shorter than two characters with shouldPatch on
            // makes substring throw, which ends in the outer catch.
            if (suiteName.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
                JSONObject customRerunParam = new JSONObject();
                customRerunParam.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? suiteName.substring(0, suiteName.length() - 2) : suiteName);
                testRunObject.put("customRerunParam", customRerunParam);
            }

            // Joins suite and class with a dot, for example "Regression.com.acme.LoginTest".
            testRunObject.put("scope", context.getCurrentXmlTest().getSuite().getName() + "." + method.getTestClass().getName());
            ArrayList<String> scope = new ArrayList<>();
            // Reversed so the outermost suite comes first: ["Root", "Regression",
            // "com.acme.LoginTest"].
            ArrayList<String> suiteList = ObservabilityUtilityMethods.getSuiteNames(context.getCurrentXmlTest().getSuite());
            Collections.reverse(suiteList);
            scope.addAll(suiteList);
            scope.add(method.getTestClass().getName().toString());
            testRunObject.put("scopes", scope);
            testRunObject.put("identifier", null);

            filePath = findSourceFile(
                Paths.get(".").toAbsolutePath().normalize().toString(),
                method.getTestClass().getName().replace(".", fileSeparator)
            );
            String projectGitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
            if (filePath != null) {
                if (projectGitRoot != null) {
                    // Relative to the git root, with the leading separator removed:
                    // /repo/src/test/java/A.java with root /repo gives src/test/java/A.java.
                    testRunObject.put("vc_filepath", filePath.replace(projectGitRoot, "").substring(1));
                }

                // Taken relative to the parent of the working directory, so the project folder
                // stays in the name: cwd /work/proj turns /work/proj/src/A.java into
                // proj/src/A.java. replace removes every occurrence of the parent path, not only
                // the leading one.
                filePath = filePath.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "");
                testRunObject.put("file_name", filePath.substring(1));
                testRunObject.put("location", filePath.substring(1));
            }

            // If no source file was found, or a git root exists but vc_filepath could not be set,
            // the suite XML file is reported as the location instead.
            if
            (
                testRunObject.get("file_name") == null
                    || testRunObject.get("scope") == null
                    || scope.size() == 0
                    || projectGitRoot != null && testRunObject.get("vc_filepath") == null
            ) {
                if (testRunObject.get("scope") == null) {
                    testRunObject.put("scope", method.getTestClass().getName());
                }
                scope = new ArrayList<>();
                scope.addAll(suiteList);
                scope.add(method.getTestClass().getName().toString());
                testRunObject.put("scopes", scope);
                testRunObject.put("identifier", null);
                String suiteFile = context.getCurrentXmlTest().getSuite().getFileName();
                // getFileName can be null, and then file_name, location and vc_filepath are all
                // null.
                String suiteFilePath = suiteFile == null ? null : suiteFile
                    .replace(Paths.get("../").toAbsolutePath().normalize().toString(), "")
                    .substring(1);
                testRunObject.put("file_name", suiteFilePath);
                testRunObject.put("location", suiteFilePath);
                testRunObject.put(
                    "vc_filepath",
                    projectGitRoot != null && suiteFile != null
                        ? suiteFile.replace(projectGitRoot, "").substring(1)
                        : null
                );
            }

            testRunObject.put("result", "skipped");
            testRunObject.put("duration_in_ms", 0);
            testRunObject.put("started_at", Instant.now().toString());
            testRunObject.put("finished_at", Instant.now().toString());

            // The test's groups become its tags and are sent only when it has at least one.
            if (method.getGroups().length > 0) testRunObject.put("tags", new ArrayList(Arrays.asList(method.getGroups())));

            // The data-provider name is recorded only when one is set, and its class only when it
            // differs from the default Object.class. No parameters are added because the test
            // never ran.
            Test annotation = method.getConstructorOrMethod().getMethod().getAnnotation(Test.class);
            if (annotation != null) {
                String dp = annotation.dataProvider();
                Class<?> dpClass = annotation.dataProviderClass();
                if (!dp.trim().isEmpty()) {
                    JSONObject meta = new JSONObject();
                    meta.put("data_provider_name", annotation.dataProvider());
                    if (dpClass != Object.class) meta.put("data_provider_class", dpClass.getCanonicalName());
                    testRunObject.put("meta", meta);
                }
            }

            testRunObject.put("failure", null);
            testRunObject.put("failure_reason", null);
            testRunObject.put("failure_type", null);
            testRunObject.put("retry_of", null);
            JSONObject body = new JSONObject();
            body.put("lang", "java");
            body.put("code", method.getConstructorOrMethod().toString());
            testRunObject.put("body", body);
            // Adds the same platform integration as sendPlatformDetails when this thread has a
            // driver. A failure here is logged and the rest of the event is kept.
            RemoteWebDriver driver = BrowserStackDriverMap.getBrowserStackDriverMap().get((int) Thread.currentThread().getId());
            if (driver != null) {
                try {
                    BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
                    JSONObject platformDataObject = new JSONObject();
                    JSONObject integrations = new JSONObject();
                    platformDataObject.put("session_id", driver.getSessionId().toString());
                    if (driver.getCapabilities() != null) {
                        JSONObject capabilities = toJsonObject(driver.getCapabilities().asMap());
                        JSONObject desiredCapabilities = (JSONObject)capabilities.get("desired");
                        platformDataObject.put("capabilities", capabilities);
                        platformDataObject.put("product", configInstance != null && configInstance.shouldPatch() ? (capabilities.get("appium:app") != null || capabilities.get("app") != null || configInstance.getAppOptions() != null && !configInstance.getAppOptions().isEmpty() ? "app-automate" : "automate") : null);
                        try {
                            platformDataObject.put("platform", capabilities.get("platformName") != null ? (capabilities.get("platformName").toString().equals("MAC") ? "OS X" : capabilities.get("platformName").toString()) : null);
                            if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("LINUX") && desiredCapabilities != null && desiredCapabilities.get("platformName") != null && !desiredCapabilities.get("platformName").toString().equals("null")) {
                                platformDataObject.put("platform", desiredCapabilities.get("platformName").toString());
                            }

                            if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("OS X") && capabilities.get("deviceName") != null && !capabilities.get("deviceName").toString().equals("null")) {
                                platformDataObject.put("platform", capabilities.get("deviceName").toString().contains("iPhone") ? "iOS" : capabilities.get("deviceName").toString());
                            }

                            if (capabilities.get("deviceName") != null && !capabilities.get("deviceName").equals("null")) {
                                platformDataObject.put("device_name", capabilities.get("deviceName"));
                            }

                            if (platformDataObject.get("device_name") != null && platformDataObject.get("device_name").toString().toLowerCase().contains("iphone")) {
                                platformDataObject.put("device_name", capabilities.get("udid"));
                            }
                        } catch (Throwable ignored) {
                        }

                        platformDataObject.put("platform_version", driver.getCapabilities().getCapability("platformVersion"));
                        platformDataObject.put("browser", driver.getCapabilities().getBrowserName() != null ? driver.getCapabilities().getBrowserName().toString() : null);
                        platformDataObject.put("browser_version", driver.getCapabilities().getCapability("browserVersion"));
                    }
                    if (configInstance != null && configInstance.shouldPatch()) {
                        integrations.put("browserstack", platformDataObject);
                    } else {
                        integrations.put("local_grid", platformDataObject);
                    }

                    testRunObject.put("integrations", integrations);
                } catch (Throwable e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating platform details : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
                }
            }

            testRunObject.put("name", testRunObject.get("name") + " [ enabled = false ]");
            testResultObject.put("test_run", testRunObject);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION FOR DISABLED TESTS : " + getStackTraceAsString(e) + "\n", false, true);
        }

        return testResultObject;
    }

    /**
     * Builds an event for a test or a hook. With a result and no method it fills test_run; with a
     * method it fills hook_run. TestRunSkipped is sent as TestRunFinished with a start time of
     * now. Test-end events first clear the thread's current test and flush its before-hooks, so
     * later screenshots fall back to the last-test map and each hook is linked to this test's id.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject populateTestDataForBSTestOps(ITestResult result, ITestNGMethod method, String testResultEvent) {
        if (testResultEvent.equals("TestRunFinished") || testResultEvent.equals("TestRunSkipped")) {
            CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());

            ObservabilityUtilityMethods.reportBeforeHooksFinished(result, null);
        }

        JSONObject testResultObject = new JSONObject();
        JSONObject testRunObject;

        try {
            testResultObject.put("event_type", testResultEvent.equals("TestRunSkipped") ? "TestRunFinished" : testResultEvent);
            testRunObject = new JSONObject();
            String framework = BrowserStackConfig.getInstance().getFramework();
            framework = framework != null ? framework : "";
            // Framework names are matched case-insensitively: "testng" becomes "TestNG",
            // "cucumber-testng" becomes "Cucumber-TestNG", anything else is kept as it is, and
            // null becomes "".
            testRunObject.put("framework", framework.toLowerCase().equals("testng") ? "TestNG" : (framework.toLowerCase().equals("cucumber-testng") ? "Cucumber-TestNG" : framework));
            // Falls back to a fresh random uuid when neither attribute is set; events for one run
            // share an id only when one of the attributes carries it.
            testRunObject.put("uuid", result.getAttribute("testAnalyticsId") != null ? result.getAttribute("testAnalyticsId") : (result.getAttribute("hookAnalyticsId") != null ? result.getAttribute("hookAnalyticsId") : UUID.randomUUID().toString()));
            String annotationName;
            String xmlSuiteName;
            String sourceFilePath;
            String projectGitRoot;

            if (result != null && method == null) {
                annotationName = result.getMethod().getConstructorOrMethod().getMethod().getAnnotation(Test.class).testName();
                // The name is taken from the test name, then the result name, then the XML test
                // name, followed by " : " and the annotation's testName when that is set.
                testRunObject.put("name", (result.getTestName() != null ? result.getTestName() : (result.getName() != null ? result.getName() : result.getTestClass().getXmlTest().getName())) + (annotationName != null && !annotationName.equals("") ? " : " + annotationName : ""));
                xmlSuiteName = result.getTestContext().getCurrentXmlTest().getName().toString();
                if (xmlSuiteName.length() > 2 || BrowserStackConfig.getInstance().shouldPatch()) {
                    JSONObject customRerunParam = new JSONObject();
                    customRerunParam.put("rerun_name", BrowserStackConfig.getInstance().shouldPatch() ? xmlSuiteName.substring(0, xmlSuiteName.length() - 2) : xmlSuiteName);
                    testRunObject.put("customRerunParam", customRerunParam);
                }
            } else if (method != null) {
                testRunObject.put("name", method.getMethodName());
                testRunObject.put("hook_type", ObservabilityUtilityMethods.getHookTypeForMethod(method));
                if (testResultEvent.equals("HookRunFinished")) {
                    // Before-hooks carry testUUIDMapped, set by reportBeforeHooksFinished. Other
                    // hooks, such as after-method hooks that run once the test has ended, fall
                    // back to the last test recorded on this thread.
                    testRunObject.put("test_run_id", result.getAttribute("testUUIDMapped") != null ? result.getAttribute("testUUIDMapped") : CurrentTestMap.getLastTestMap().get(Integer.valueOf((int) Thread.currentThread().getId())));
                }
            }

            // Walks the filesystem for .git on every event, since nothing caches the result.
            projectGitRoot = findGitRoot(Paths.get(".").toAbsolutePath().normalize().toString());
            if (result != null) {
                testRunObject.put("scope", result.getTestContext().getCurrentXmlTest().getSuite().getName() + "." + result.getTestClass().getName());
                ArrayList<String> scope = new ArrayList<>();
                ArrayList<String> suiteList = ObservabilityUtilityMethods.getSuiteNames(result.getTestContext().getCurrentXmlTest().getSuite());
                Collections.reverse(suiteList);
                scope.addAll(suiteList);
                scope.add(result.getTestClass().getName().toString());
                testRunObject.put("scopes", scope);
                testRunObject.put("identifier", null);

                // For hooks the real class is used, which can be a base class, so the file is the
                // one that declares the hook, not the test class.
                sourceFilePath = findSourceFile(
                    Paths.get(".").toAbsolutePath().normalize().toString(),
                    method != null ? method.getRealClass().getName().replace(".", fileSeparator) : result.getTestClass().getName().replace(".", fileSeparator)
                );
                if (sourceFilePath != null) {
                    if (projectGitRoot != null) {
                        testRunObject.put("vc_filepath", sourceFilePath.replace(projectGitRoot, "").substring(1));
                    }
                    String filePath = sourceFilePath.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "");
                    testRunObject.put("file_name", filePath.substring(1));
                    testRunObject.put("location", filePath.substring(1));
                }

                if
                (
                    testRunObject.get("file_name") == null
                        || testRunObject.get("scope") == null
                        || scope.size() == 0
                        || projectGitRoot != null && testRunObject.get("vc_filepath") == null
                ) {
                    if (testRunObject.get("scope") == null) {
                        testRunObject.put("scope", result.getTestClass().getName());
                    }
                    scope = new ArrayList<>();
                    scope.addAll(suiteList);
                    scope.add(result.getTestClass().getName().toString());
                    testRunObject.put("scopes", scope);
                    testRunObject.put("identifier", null);
                    String suiteFile = result.getTestContext().getCurrentXmlTest().getSuite().getFileName();
                    String suiteFilePath = suiteFile == null ? null : suiteFile
                        .replace(Paths.get("../").toAbsolutePath().normalize().toString(), "")
                        .substring(1);
                    testRunObject.put("file_name", suiteFilePath);
                    testRunObject.put("location", suiteFilePath);
                    testRunObject.put(
                        "vc_filepath",
                        projectGitRoot != null && suiteFile != null ? suiteFile.replace(projectGitRoot, "").substring(1) : null
                    );
                }

                // report results
                String resultString = "unknown_status";
                // Any status code not listed keeps the value "unknown_status".
                switch (result.getStatus()) {
                    case ITestResult.CREATED:
                        resultString = "created";
                        break;
                    case ITestResult.FAILURE:
                        resultString = "failed";
                        break;
                    case ITestResult.SUCCESS_PERCENTAGE_FAILURE:
                        resultString = "success_percentage_failure";
                        break;
                    case ITestResult.SUCCESS:
                        resultString = "passed";
                        break;
                    case ITestResult.SKIP:
                        resultString = "skipped";
                        break;
                    case ITestResult.STARTED:
                        resultString = "pending";
                }

                testRunObject.put("result", resultString);
                testRunObject.put("started_at", testResultEvent.equals("TestRunSkipped") ? Instant.now().toString() : Instant.ofEpochMilli(result.getStartMillis()).toString());
                // Set when the given event or the event type it was mapped to contains "Finished",
                // so TestRunSkipped counts through TestRunFinished. Any other event, such as a
                // start event, gets null.
                testRunObject.put(
                    "finished_at",
                    testResultEvent.contains("Finished") || testResultObject.get("event_type").toString().contains("Finished") ?
                        (Instant.ofEpochMilli(result.getEndMillis()).toString() != null
                            ? Instant.ofEpochMilli(result.getEndMillis()).toString() : Instant.now().toString()) : null
                );
                // The duration is sent as text: a start of 1000 ms and an end of 3500 ms give
                // "2500". TestRunSkipped does not contain "Finished" and gets the number 0, and
                // other events get null.
                testRunObject.put(
                    "duration_in_ms",
                    testResultEvent.contains("Finished") ?
                        (result.getEndMillis() - result.getStartMillis() + "") :
                        testResultEvent.equals("TestRunSkipped") ? 0 : null
                );
                if (result.getMethod().getGroups().length > 0) {
                    testRunObject.put("tags", new ArrayList<String>(Arrays.asList(result.getMethod().getGroups())));
                }

                Test annotation = result.getMethod().getConstructorOrMethod().getMethod().getAnnotation(Test.class);
                if (annotation != null) {
                    String dp = annotation.dataProvider();
                    Class<?> dpClass = annotation.dataProviderClass();
                    if (!dp.trim().isEmpty()) {
                        JSONObject meta = new JSONObject();
                        meta.put("data_provider_name", annotation.dataProvider());
                        if (dpClass != Object.class) {
                            meta.put("data_provider_class", dpClass.getCanonicalName());
                        }

                        // The name gets every parameter's String.valueOf, while the meta list
                        // comes from getDestructuredDPParameters, which drops arrays. Example:
                        // parameters ["user", 3] turn "login" into "login (user, 3)".
                        if (result.getParameters().length > 0) {
                            ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(result.getParameters()));
                            meta.put("data_provider_parameters", getDestructuredDPParameters(parameters));

                            // method name
                            String parameterString = parameters.stream().map(String::valueOf).collect(Collectors.joining(", "));
                            testRunObject.put("name", testRunObject.get("name") + " (" + parameterString + ")");
                        }

                        testRunObject.put("meta", meta);
                    } else if (result.getParameters().length > 0) {
                        JSONObject meta = new JSONObject();
                        ArrayList<Object> parameters = new ArrayList<Object>(Arrays.asList(result.getParameters()));

                        meta.put("parameters", getDestructuredDPParameters(parameters));

                        // method name
                        String parameterString = parameters.stream().map(String::valueOf).collect(Collectors.joining(", "));
                        if (parameterString != null && !parameterString.equals("")) {
                            testRunObject.put("name", testRunObject.get("name") + " (" + parameterString + ")");
                        }

                        testRunObject.put("meta", meta);
                    }
                }

                // Failure details are filled only for end events with a non-successful result that
                // holds a throwable. A skip carrying an exception therefore also reports one.
                if ((testResultEvent.contains("Finished") || testResultEvent.equals("TestRunSkipped")) && !result.isSuccess() && result.getThrowable() != null) {
                    JSONObject failure = new JSONObject();
                    ArrayList<String> backtrace = new ArrayList<String>();
                    // The printed trace is split into one backtrace entry per line.
                    String[] stackTrace = ObservabilityUtilityMethods.getStackTraceAsString(result.getThrowable()).split("\n");
                    for (int i = 0; i < stackTrace.length; i++) {
                        backtrace.add(stackTrace[i]);
                    }
                    failure.put("backtrace", backtrace);
                    ArrayList<JSONObject> failures = new ArrayList<JSONObject>();
                    failures.add(failure);
                    testRunObject.put("failure", failures);
                    testRunObject.put("failure_reason", result.getThrowable().toString() != null ? result.getThrowable().toString() : result.getThrowable().getMessage().replaceAll("\n", " "));
                    // The type is decided by a text search: "java.lang.AssertionError: expected
                    // [1]" gives AssertionError, while an exception named AssertionFailedError
                    // does not contain that text and gives UnhandledError.
                    testRunObject.put("failure_type", result.getThrowable().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                } else {
                    testRunObject.put("failure", null);
                    testRunObject.put("failure_reason", null);
                    testRunObject.put("failure_type", null);
                }

                testRunObject.put("retry_of", null);

                JSONObject body = new JSONObject();
                body.put("lang", "java");
                body.put("code", result.getMethod().getConstructorOrMethod().toString());
                testRunObject.put("body", body);
            } else if (method != null) {
                // A hook with no result is scoped by class path and method: com.acme.Base with
                // setUp gives com/acme/Base/setUp, and the scopes become [com, acme, Base, setUp].
                testRunObject.put("scope", method.getTestClass().getName().replace(".", fileSeparator) + fileSeparator + method.getMethodName());
                testRunObject.put("scopes", Arrays.asList(testRunObject.get("scope").toString().split(fileSeparatorRegex)));
            }

            // Platform integration is attached only to test events, never to hook events.
            RemoteWebDriver driver = BrowserStackDriverMap.getBrowserStackDriverMap().get((int) Thread.currentThread().getId());
            if (driver != null && result != null && method == null) {
                try {
                    BrowserStackConfig configInstance = BrowserStackConfig.getInstance();
                    JSONObject platformDataObject = new JSONObject();
                    JSONObject integrations = new JSONObject();

                    platformDataObject.put("session_id", driver.getSessionId().toString());

                    if (driver.getCapabilities() != null) {
                        JSONObject capabilities = toJsonObject(driver.getCapabilities().asMap());
                        JSONObject desiredCapabilities = (JSONObject) capabilities.get("desired");
                        platformDataObject.put("capabilities", capabilities);
                        platformDataObject.put("product", configInstance != null && configInstance.shouldPatch() ? (capabilities.get("appium:app") != null || capabilities.get("app") != null || (configInstance.getAppOptions() != null && !configInstance.getAppOptions().isEmpty()) ? "app-automate" : "automate") : null);
                        try {
                            platformDataObject.put("platform", capabilities.get("platformName") != null ? (capabilities.get("platformName").toString().equals("MAC") ? "OS X" : capabilities.get("platformName").toString()) : null);
                            // patch for android linux
                            if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("LINUX") && desiredCapabilities != null && desiredCapabilities.get("platformName") != null && !desiredCapabilities.get("platformName").toString().equals("null")) {
                                platformDataObject.put("platform", desiredCapabilities.get("platformName").toString());
                            }

                            // patch for ios mac
                            if (platformDataObject.get("platform") != null && platformDataObject.get("platform").equals("OS X") && capabilities.get("deviceName") != null && !capabilities.get("deviceName").toString().equals("null")) {
                                platformDataObject.put("platform", capabilities.get("deviceName").toString().contains("iPhone") ? "iOS" : capabilities.get("deviceName").toString());
                            }

                            if (capabilities.get("deviceName") != null && !capabilities.get("deviceName").equals("null")) {
                                platformDataObject.put("device_name", capabilities.get("deviceName"));
                            }

                            // ios
                            if (platformDataObject.get("device_name") != null && platformDataObject.get("device_name").toString().toLowerCase().contains("iphone")) {
                                platformDataObject.put("device_name", capabilities.get("udid"));
                            }
                        } catch (Throwable ignore) {
                        }

                        platformDataObject.put("platform_version", driver.getCapabilities().getCapability("platformVersion"));
                        platformDataObject.put("browser", driver.getCapabilities().getBrowserName() != null ? driver.getCapabilities().getBrowserName().toString() : null);
                        platformDataObject.put("browser_version", driver.getCapabilities().getCapability("browserVersion"));
                    }

                    if (configInstance != null && configInstance.shouldPatch()) {
                        integrations.put("browserstack", platformDataObject);
                    } else {
                        integrations.put("local_grid", platformDataObject);
                    }

                    testRunObject.put("integrations", integrations);
                } catch (Throwable e) {
                LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating platform details : " + getStackTraceAsString(e) + "\n"
                    , false, true
                );
                }
            }

            // in case of an Cucumberized TestNG test case
            // we need to update with cucumber data
            try {
                CucumberContainer container;
                // The assignment inside the condition runs only when the first two checks pass. It
                // reads the Cucumber data for this thread, which then replaces the TestNG-derived
                // fields below.
                if
                (
                    testResultEvent.contains("TestRun")
                        && BrowserStackConfig.getInstance().isOBSSupportedTestNGCucumberSession()
                        && (container = CurrentCucumberDataMap.currentCucumberTestData.get()) != null
                ) {
                    testRunObject.put("name", container.getNameWithExamples());
                    testRunObject.put("scope", container.getNameWithExamples());
                    testRunObject.put("scopes", Arrays.asList(container.getFeatureName()));
                    testRunObject.put("identifier", container.getScenarioName());
                    testRunObject.remove("customRerunParam");

                    //modifying tags
                    testRunObject.put("tags", container.getTags());
                    testRunObject.put("meta", container.getMeta());

                    // The feature file supplies file_name and vc_filepath, and location reuses
                    // file_name.
                    JSONObject featureFile = container.getFeatureFile(projectGitRoot);
                    testRunObject.put("file_name", featureFile.get("file_name"));
                    testRunObject.put("vc_filepath", featureFile.get("vc_filepath"));
                    testRunObject.put("location", featureFile.get("file_name"));
                    // Modify Body
                    JSONObject body = (JSONObject) testRunObject.get("body");
                    body.put(
                        "code",
                        container.getTags().stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(" ")) +
                        "\n" + container.getScenarioKeyword() + ": " + container.getScenarioNamePlain()
                    );
                    testRunObject.put("body", body);
                    // Modify Finish Status
                    testRunObject.put("result", container.getTestCaseStatus());
                    if (container.getFailureThrowable() != null) {
                        JSONObject failure = new JSONObject();
                        ArrayList<String> backtrace = new ArrayList<String>();
                        String[] stackTrace = ObservabilityUtilityMethods.getStackTraceAsString(container.getFailureThrowable()).split("\n");
                        for (int i = 0; i < stackTrace.length; i++) {
                            backtrace.add(stackTrace[i]);
                        }
                        failure.put("backtrace", backtrace);
                        ArrayList<JSONObject> failures = new ArrayList<JSONObject>();
                        failures.add(failure);
                        testRunObject.put("failure", failures);
                        testRunObject.put("failure_reason", container.getFailureThrowable().toString() != null ? container.getFailureThrowable().toString() : container.getFailureThrowable().getMessage().replaceAll("\n", " "));
                        testRunObject.put("failure_type", container.getFailureThrowable().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                    } else {
                        testRunObject.put("failure", null);
                        testRunObject.put("failure_reason", null);
                        testRunObject.put("failure_type", null);
                    }

                    // remove container on test ends
                    if (testResultEvent.equals("TestRunFinished") || testResultEvent.equals("TestRunSkipped")) {
                        CurrentCucumberDataMap.currentCucumberTestData.remove();
                    }
                }
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in appending Cucumber data for event " + testResultEvent + " with error : " + getStackTraceAsString(e) + "\n"
                , false, true
                );
            }

            // The object goes under test_run or hook_run; if neither applies, only event_type is
            // returned.
            if (result != null && method == null) {
                testResultObject.put("test_run", testRunObject);
            } else if (method != null) testResultObject.put("hook_run", testRunObject);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + getStackTraceAsString(e) + "\n"
                , false, true
            );
        }

        return testResultObject;
    }

    /**
     * Starts from the working directory's folder name and replaces it with the build capability,
     * or else buildName. The YAML build name wins only when all of these hold:
     * BROWSERSTACK_PLUGIN_INVOKED is "true", the current name equals BUILD_TAG,
     * BROWSERSTACK_BUILD_NAME equals BUILD_TAG, and a YAML name exists. Example: all three values
     * "job-42" and YAML "Nightly" give "Nightly".
     */
    public static String getStaticBuildName(BrowserStackConfig browserStackConfig) {
        // String.valueOf turns a null folder name, as at a filesystem root, into the text "null".
        String buildName = String.valueOf(Paths.get("").toAbsolutePath().getFileName());

        if (browserStackConfig.getCapabilities() != null) {
            if (browserStackConfig.getCapabilities().get("build") != null) {
                buildName = browserStackConfig.getCapabilities().get("build").toString();
            } else if (browserStackConfig.getCapabilities().get("buildName") != null) {
                buildName = browserStackConfig.getCapabilities().get("buildName").toString();
            }
        }

        String buildNameFromYaml = browserStackConfig.getBuildNameYml();

        try {
            // The negated OR, by De Morgan's law, means every listed condition must fail. If
            // BROWSERSTACK_BUILD_NAME is unset, calling equals on it throws, the ignored catch
            // runs, and the earlier name is kept.
            if (!(
            (
                    System.getenv("BROWSERSTACK_PLUGIN_INVOKED") == null
                            || !System.getenv("BROWSERSTACK_PLUGIN_INVOKED").equals("true")
                )
                || !buildName.equals(System.getenv("BUILD_TAG"))
                || !System.getenv("BROWSERSTACK_BUILD_NAME").equals(System.getenv("BUILD_TAG"))
                || buildNameFromYaml == null)) {
                buildName = buildNameFromYaml;
            }
        }
        catch (Throwable ignored) { }

        return buildName;
    }

    /**
     * Removes the project folder name from each comma-separated path and drops the next character.
     * With cwd /work/proj, "proj/features/a.feature,proj/features/b.feature" becomes
     * "features/a.feature,features/b.feature". Every occurrence of the name is removed, not only
     * the leading one, and if an entry fails, the entries done so far are returned.
     */
    public static String getSanitizedRerunFeatures(String savedFeatures) {
        String newFeatures = "";
        try {
            String cwd = System.getProperty("user.dir");
            String[] cwdArray = cwd.split(fileSeparatorRegex);
            String projectName = cwdArray[cwdArray.length - 1];

            for (String featureFile : savedFeatures.split(",")) {
                if (newFeatures.length() > 0) {
                    newFeatures = newFeatures + ",";
                }
                newFeatures = newFeatures + featureFile.replace(projectName, "").substring(1);
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in sanitizing features for rerun : " + getStackTraceAsString(e) + "\n"
                , false, true
            );
        }

        return newFeatures;
    }
}
