/*
 * Java agent entry point that sets up a test run before the application's own main code runs. It
 * scans the class path for Selenium, Appium and JUnit jar versions, then loads the shared
 * BrowserStackConfig singleton and validates it. It then adds default capabilities and can upload
 * an app, start BrowserStack Local, relaunch the command once per platform and exit with the
 * children's combined exit code, and open a test-observability build. Last of all it registers
 * DriverServiceTransformer on the Instrumentation instance. Child processes are told apart from
 * the parent by a platformIndex value in the environment or system properties, which changes which
 * of these steps run.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.GlobalExceptionHandler;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserStackJavaAgent {
    private final static Logger logger = LoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Reused in the debug log of the agent version and in the browserstackSDK capability string
     * built by addDefaultCapabilities.
     */
    private final static String javaAgentVersion = Constants.JAVAAGENT_VERSION;

    /**
     * Runs when the agent is given with -javaagent before main starts. agentmain covers attaching
     * to a running JVM. Both ignore agentArgs and take the same install path.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        installAgent(inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        installAgent(inst);
    }

    /**
     * Called right after the config is validated, so failures later in the run can be handled with
     * that config available.
     */
    private static void setUncaughtExceptionHandler(BrowserStackConfig config) {
        GlobalExceptionHandler ueh = new GlobalExceptionHandler();
        ueh.init(config);
    }

    /**
     * Installs the agent by transforming classes.
     *
     * @param instrumentation the Instrumentation instance to use for transformation
     */
    private static void installAgent(Instrumentation instrumentation) {
        // Declared outside the try so the catch block can record the failure message on the config
        // when it fails after validation.
        BrowserStackConfig config = null;
        try {

            // String.valueOf turns an unset variable into the text "null", so only an explicit
            // "false", in any letter case, skips the agent. Any other value, or none, carries on.
            if (String.valueOf(System.getenv("BROWSERSTACK_PLUGIN_SDK_ENABLED")).equalsIgnoreCase("false")) {
                return;
            }
            UtilityMethods.setBrowserstackEnabled(true);
            String classPath = JavaProperties.getClassPath();
            // Besides finding the Selenium version, this pass appends every class-path jar to the
            // system class loader search. An unopenable jar entry throws IOException, which ends
            // the install in the catch below.
            String seleniumVersion = getSeleniumJarVersion(classPath, instrumentation);
            String appiumVersion = getDependencyJarVersion(classPath, "io/appium/java-client");
            // The second spelling of the Appium path is tried only when the first yields an empty
            // string.
            if (appiumVersion.isEmpty()) {
                appiumVersion = getDependencyJarVersion(classPath, "io.appium/java-client");
            }
            String junit4Version = getDependencyJarVersion(classPath, "junit/junit/");
            String junit5Version = getDependencyJarVersion(classPath, "junit-jupiter-api");
            // Throws BrowserStackSDKException when the user name or access key is missing, which
            // the catch below turns into exit status 1.
            config = getValidatedConfig();
            setUncaughtExceptionHandler(config);
            config.setSeleniumVersion(seleniumVersion);
            config.setAppiumVersion(appiumVersion);
            config.setJunit4Version(junit4Version);
            config.setJunit5Version(junit5Version);
            addDefaultCapabilities(config);
            if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.4.0")) {
                config.setUseW3C(false);
            }

            // Read the platformIndex from envs (env vars) or launch config (vm args)
            // These would be set by the SDK when running runPlatformThreads()
            String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");

            // A set platformIndex marks a child process started by runPlatformThreads, so the
            // attempted-test funnel event is sent only once, from the parent.
            if (platformIndex.isEmpty()) {
                FunnelInstrumentation.setBrowserStackConfig(config);
                FunnelInstrumentation.sendSDKEvent("SDKTestAttempted", false);
            }

            // Order matters. Local is started before children are spawned so their identifier can
            // be handed on. runPlatformThreads may call System.exit, in which case the
            // observability build and the transformer are never reached in that process.
            if(config != null && config.shouldPatch())
            {
                startBrowserStackLocal(config,platformIndex);
                setParallelThreadCountForGenericSDK(config);
                runPlatformThreads(config);

            }

            if(config != null && config.isTestOpsSession())
            {
                launchTestOpsSession(config);
            }

            // Registered last and whether or not patching is enabled; classes already loaded
            // before this call are not passed through it.
            DriverServiceTransformer dst = new DriverServiceTransformer();
            dst.init(config);
            instrumentation.addTransformer(dst);
        } catch (Throwable throwable) {
            // Throwable is caught so agent failures are only logged and the application still
            // starts. The exception is BrowserStackSDKException, which prints its trace and ends
            // the JVM with status 1.
            logger.error(String.format("Something went wrong - %s", throwable));

            if (config != null) {
                config.setGlobalExceptionMessage(throwable.getMessage());
            }

            if (throwable instanceof BrowserStackSDKException) {
                throwable.printStackTrace();
                System.exit(1);
            }
        }
    }

    private static void setParallelThreadCountForGenericSDK(BrowserStackConfig config) {

        String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
        Integer numberOfParallels = config.getNumberOfParallels();

        // System properties are set under the class lock so concurrent callers cannot interleave a
        // partial set of parallel settings.
        synchronized (BrowserStackJavaAgent.class) {
            // Applies only when more than one parallel is requested. For numberOfParallels 3:
            // JUnit Jupiter gets a fixed parallelism and max pool size of 3, with classes run
            // concurrently and methods within a class on one thread. Cucumber gets parallelism 3,
            // with each feature's scenarios kept on one thread.
            if ((platformIndex != null) && (numberOfParallels != null) && (numberOfParallels > 1)) {
                System.setProperty("junit.jupiter.execution.parallel.enabled", "true");
                System.setProperty("junit.jupiter.execution.parallel.config.strategy", "fixed");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.parallelism", numberOfParallels.toString());
                System.setProperty("junit.jupiter.execution.parallel.mode.default", "same_thread");
                System.setProperty("junit.jupiter.execution.parallel.mode.classes.default", "concurrent");

                System.setProperty("junit.jupiter.execution.parallel.config.fixed.max-pool-size", numberOfParallels.toString());

                // cucumber
                System.setProperty("cucumber.execution.parallel.enabled", "true");
                System.setProperty("cucumber.execution.parallel.config.strategy", "fixed");
                System.setProperty("cucumber.execution.parallel.config.fixed.parallelism", numberOfParallels.toString());
                System.setProperty("cucumber.execution.execution-mode.feature", "same_thread");

            }
        }
    }

    private static void launchTestOpsSession(BrowserStackConfig config) {

        // For observability-supported TestNG Cucumber sessions with a rerun list,
        // cucumber.features is narrowed to the sanitized rerun features. A rerun value of the text
        // "null" counts as absent.
        if(config.isOBSSupportedTestNGCucumberSession() && config.getRerunTests()!=null && !config.getRerunTests().equals("null")) {
            String featureFileList = ObservabilityUtilityMethods.getSanitizedRerunFeatures(config.getRerunTests());
            System.setProperty("cucumber.features", featureFileList);
        }

        final String username = config.getUserName();
        final String accessKey = config.getAccessKey();
        // Without both credentials no build is requested.
        if ((username==null)||(accessKey==null))
            return;

        // Fields are added one by one inside a try. If any step throws, the error is logged and
        // the partly filled payload is still posted below.
        JSONObject json = new JSONObject();
        try {
            json.put("format", "json");
            // project_name and, further down, description are taken from the capabilities map and
            // are sent as null when it or the key is missing.
            json.put("project_name", config.getCapabilities() != null && config.getCapabilities().get("projectName") != null ? config.getCapabilities().get("projectName").toString() : null);
            json.put("name", ObservabilityUtilityMethods.getStaticBuildName(config));
            if(config.getBuildIdentifier() != null && !Objects.equals(config.getBuildIdentifier(), "null")) {
                json.put("build_identifier", config.getBuildIdentifier());
            }
            json.put("description", config.getCapabilities() != null && config.getCapabilities().get("buildDescription") != null ? config.getCapabilities().get("buildDescription").toString() : null);
            // The epoch-millisecond round trip truncates the current instant to millisecond
            // precision before printing it in ISO-8601 form.
            json.put("start_time", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
            json.put("tags", ObservabilityUtilityMethods.getCustomTags(config));

            JSONObject hostinfo = new JSONObject();
            // A hostname lookup failure is logged on its own so the remaining host fields are
            // still filled.
            try {
                hostinfo.put("hostname", InetAddress.getLocalHost().getHostName());
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ]" + " Exception in fetching Hostname of machine with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
            }
            hostinfo.put("platform", System.getProperty("os.name"));
            hostinfo.put("type", System.getProperty("os.type"));
            hostinfo.put("version", System.getProperty("os.version"));
            hostinfo.put("arch", System.getProperty("os.arch"));
            json.put("host_info", hostinfo);

            // True whenever BROWSERSTACK_RERUN is set at all, whatever its value.
            json.put("failed_tests_rerun", System.getenv("BROWSERSTACK_RERUN") != null);
            json.put("build_run_identifier", (System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER") != null) && (!System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER").equals("null")) ? System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER") : null);

            JSONObject obj = new JSONObject();
            String framework = config.getFramework() != null ? config.getFramework() : "";
            // Normalizes case for the two known names: "TESTNG" becomes "TestNG" and
            // "cucumber-testng" becomes "Cucumber-TestNG". Any other framework text is sent as
            // given, or as "" when none is set.
            obj.put("frameworkName", framework.toLowerCase().equals("testng") ? "TestNG" : framework.toLowerCase().equals("cucumber-testng") ? "Cucumber-TestNG" : framework);
            String classPath = JavaProperties.getClassPath();
            // For cucumber-testng the cucumber-core jar version and " - " are put before the
            // TestNG version, giving "<cucumber-core version> - <testng version>". Other
            // frameworks send the TestNG version alone.
            obj.put("frameworkVersion", (framework.toLowerCase().equals("cucumber-testng") && classPath != null ? UtilityMethods.getJarVersion(classPath, "cucumber-core") + " - " : "") + config.getTestNGVersion());
            obj.put("sdkVersion", Constants.JAVAAGENT_VERSION);
            obj.put("source", config.getArchetypeSource());
            json.put("observability_version", obj);

            // An empty JSON object, printed as "{}", is sent as null so the server receives no
            // empty CI or version-control section.
            json.put("ci_info", ObservabilityUtilityMethods.getCiInfo().toString().equals("{}") ? null : ObservabilityUtilityMethods.getCiInfo());
            json.put("version_control", ObservabilityUtilityMethods.getGitInfo().toString().equals("{}") ? null : ObservabilityUtilityMethods.getGitInfo());
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ]" + " Exception in fetching data for launchTestOpsSession with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

        try {
            // The credentials are joined as "user:key". A failed request is only logged, so the
            // test run goes on without an observability build.
            ObservabilityUtilityMethods.requestToTestOpsV2("POST", "launchTestSession", username + ':' + accessKey, "api/v1/builds", json.toJSONString(), false);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ]" + " EXCEPTION IN BUILD START EVENT : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }

    }

    /**
     * Fans out a parent run into one child per configured platform. This happens only with no
     * platformIndex set, a platforms list present, and a framework name that contains none of
     * SUPPORTED_FRAMEWORKS, a null name counting as "". When it fans out, this process never
     * returns: it waits for all children and exits.
     */
    private static void runPlatformThreads(BrowserStackConfig config) {
        String[] cmd = JavaProperties.getProcessCommandLine();
        ArrayList<Thread> threads = new ArrayList<Thread>();
        int sumOfExitCodes = 0;
        String index = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");

        if (index == null && config.getPlatforms() != null && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(f -> (config.getFramework() != null ? config.getFramework() : "").toLowerCase().contains(f))) {
            // Empty strings are passed to each child when the Local options, build identifier or
            // app option are missing.
            String localIdentifier = "";
            String buildIdentifier = "";
            String appPath = "";
            if (config.getBrowserStackLocalOptions() != null) {
                localIdentifier = config.getBrowserStackLocalOptions().get("localIdentifier");
            }
            if (config.getBuildIdentifier() != null) {
                buildIdentifier = config.getBuildIdentifier();
            }
            if (config.getAppOptions() != null && config.getAppOptions().get("app") != null) {
                appPath = config.getAppOptions().get("app");
            }
            for (int i = 0; i < config.getPlatforms().size(); i++) {
                // Each thread runs the same command line with its platform position as text, so
                // three platforms start children with indexes "0", "1" and "2".
                Thread t = new Thread(new CustomRunner(cmd, String.valueOf(i), localIdentifier, buildIdentifier, appPath));
                t.start();
                threads.add(t);
            }
            threads.forEach(thread -> {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // An interrupted join is rethrown unchecked, which stops waiting for the
                    // remaining children.
                    throw new RuntimeException(e);
                }
            });

            // The value read from the config becomes the process exit status, 0 when it is null.
            if (config.getExitCodeList() != null) {
                sumOfExitCodes = config.getExitCodeList();
            }
            System.exit(sumOfExitCodes);
        }
    }

    /**
     * Posts the file as a multipart form to the App Automate upload endpoint with basic auth and
     * returns the parsed JSON reply. A reply that is not JSON, or any other failure during the
     * request, ends the JVM with status 1.
     */
    private static JSONObject uploadApp(HashMap<String, String> appOptions, BrowserStackConfig config, File file) throws IOException {
        JSONObject response = new JSONObject();

        try {
            HashMap<String, Object> proxySettings = config.getProxySettings();
            // Only feeds the log line, which shows the custom id when one was given.
            String customIdString = appOptions.containsKey("custom_id") ? (", custom_id:" + appOptions.get("custom_id")) : "";
            logger.info("uploading app {}{} to browserstack", appOptions.get("app"), customIdString);
            String url = "https://api-cloud.browserstack.com/app-automate/upload";
            String authString = Credentials.basic(config.getUserName(), config.getAccessKey());

            MediaType mediaType = MediaType.parse("file/*");
            // The client is built from the config's proxy settings, so the upload takes the same
            // proxy path as the other SDK calls.
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);

            MultipartBody.Builder builder = new MultipartBody.Builder();
            // The optional custom_id field is added before the file part.
            if (appOptions.containsKey("custom_id")) {
                builder.addFormDataPart("custom_id", appOptions.get("custom_id"));
            }

            MultipartBody request_body = builder.setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(request_body)
                    .addHeader("Authorization", authString)
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();

            Response res = client.newCall(request).execute();
            String bodyString = res.body().string();
            try {
                JSONParser parser = new JSONParser();
                response = (JSONObject) parser.parse(bodyString);
            } catch (ParseException ex) {
                logger.error("Error during App upload");
                System.exit(1);
            }
        } catch (Throwable e) {
            logger.error("app upload failed, Terminating the session {}", e.toString());
            System.exit(1);
        }

        return response;

    }

    /**
     * Two cases decide the app. In a child process, a non-empty appUrl that is not the text "null"
     * replaces the app options with just that URL. In the parent, an "app" whose extension is
     * listed in VALID_APP_EXTENSIONS is taken as a local path. An existing regular file is
     * uploaded and replaced by the returned app_url. A missing path falls back to custom_id, or
     * exits with status 1 when there is none. Values without such an extension are kept as
     * written. Either way the options end up holding only the "app" key.
     */
    private static BrowserStackConfig configureApp(BrowserStackConfig config, String index) {
        HashMap<String, String> appOptions = config.getAppOptions();
        String appUrl = UtilityMethods.getPropertyfromEnvOrSystem("appUrl");
        HashMap<String, String> newAppOptions = new HashMap<>();
        if (index != null && appUrl != null && !appUrl.equalsIgnoreCase("null") && !appUrl.isEmpty()) {
            newAppOptions.put("app", appUrl);
            config.setAppOptions(newAppOptions);
        } else if (index == null && appOptions != null && appOptions.containsKey("app")) {
            String appText = appOptions.get("app");
            List<String> validExtensionList = Arrays.asList(Constants.VALID_APP_EXTENSIONS);
            if (validExtensionList.contains(FilenameUtils.getExtension((appOptions.get("app"))))){
                File file = new File(appText);
                if (file.exists() && !file.isDirectory()) {
                    try {
                        JSONObject responseJson = uploadApp(appOptions, config, file);
                        // A reply without app_url counts as a failed upload; its whole body
                        // becomes the exception message before the JVM exits.
                        if (responseJson.get("app_url") == null) {
                            throw new IOException(responseJson.toJSONString());
                        }
                        appText = responseJson.get("app_url").toString();
                        logger.info("app upload completed: {}", responseJson);
                    } catch (IOException ie) {
                        logger.error("app upload failed, Terminating the session {}", ie.toString());
                        System.exit(1);
                    }
                } else {
                    if (appOptions.containsKey("custom_id")) {
                        logger.info("Invalid file path {}, Using custom_id as app value", appText);
                        appText = appOptions.get("custom_id");
                    } else {
                        logger.error("Invalid file path ...");
                        System.exit(1);
                    }
                }
            }
            newAppOptions.put("app", appText);
            config.setAppOptions(newAppOptions);
            // appIdentifier only prefixes the logged app value and is not kept in the new options.
            String appPrefix = appOptions.containsKey("appIdentifier") ? appOptions.get("appIdentifier") + ":" : "";
            logger.info("Using app: [{}{}]", appPrefix, appText);
        }

        return config;
    }

    /**
     * Works on the shared singleton, so the later setters in installAgent change the same instance
     * other classes read. The log level is applied before further logging. App setup and the
     * shutdown hook run only when patching is enabled. The hook is added only in the parent, so
     * the end-of-run summary and success event happen once.
     */
    private static BrowserStackConfig getValidatedConfig() throws BrowserStackSDKException {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if ((config.getUserName() == null) || (config.getAccessKey() == null))
            throw new BrowserStackSDKException("Empty userName or accessKey");

        if (config.getLogLevel() != null)
            UtilityMethods.setLoggingLevel(config.getLogLevel());

        logger.debug("JavaAgent Version {}", javaAgentVersion);
        String index = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");

        if (config.shouldPatch()) {
            config = configureApp(config, index);
            if (config.getFramework() != null && index == null)
                logger.info("Framework set to {}", config.getFramework());

            if(index == null) {
                Runtime.getRuntime().addShutdownHook(new FinalExecution());
            }

        }
        return config;
    }

    /**
     * Splits the class path on the platform separator and opens each entry with a jar extension,
     * in any letter case. Each jar is added to the system class loader search before it is
     * checked. When several jars match, the last one wins, because extractClassPathJarVersion
     * returns the previous value when a jar does not match.
     */
    private static String getSeleniumJarVersion(String classpath, Instrumentation inst) throws IOException {

        String[] jars = classpath.split(File.pathSeparator);
        String seleniumVersion = "";

        for (String file : jars) {
            if (com.google.common.io.Files.getFileExtension(file).equalsIgnoreCase("jar")) {
                try (JarFile jarFile = new JarFile(file)) {
                    inst.appendToSystemClassLoaderSearch(jarFile);
                    seleniumVersion = extractClassPathJarVersion(jarFile, "selenium-java", file, seleniumVersion);
                }
            }
        }
        return seleniumVersion;
    }

    /**
     * Same scan as the Selenium one but without changing the class loader search path. It returns
     * "" when no jar path or surefire-booter class-path entry contains the dependency text.
     */
    public static String getDependencyJarVersion(String classpath, String dependency) throws IOException {

        String[] jars = classpath.split(File.pathSeparator);
        String dependencyVersion = "";

        for (String file : jars) {
            if (com.google.common.io.Files.getFileExtension(file).equalsIgnoreCase("jar")) {
                try (JarFile jarFile = new JarFile(file)) {
                    dependencyVersion = extractClassPathJarVersion(jarFile, dependency, file, dependencyVersion);
                }
            }
        }
        return dependencyVersion;
    }

    /**
     * A jar whose own path contains the dependency text gives the version from that path. A
     * surefire-booter jar, which lists the real test class path in its manifest, has each
     * space-separated jar entry of its Class-Path checked the same way. Any other jar returns the
     * incoming version unchanged. Manifest read errors are logged and the current value is kept.
     */
    public static String extractClassPathJarVersion(JarFile jarFile, String dependency, String file, String dependencyVersion) {

        if (file.contains(dependency)) {
            dependencyVersion = UtilityMethods.getVersionNumber(file);
        } else if (file.contains("surefirebooter")) {
            // Reading the dependency path from the surefire-booter's class-path
            try {
                Manifest manifest = jarFile.getManifest();
                Attributes attributes = manifest.getMainAttributes();
                String classpath = attributes.getValue(Attributes.Name.CLASS_PATH);
                if (classpath != null) {
                    for (String path : classpath.split(" ")) {
                        if (com.google.common.io.Files.getFileExtension(path).equalsIgnoreCase("jar") && path.contains(dependency)) {
                            dependencyVersion = UtilityMethods.getVersionNumber(path);
                        }
                    }
                }
            } catch (Throwable e) {
                logger.error("Error encountered while retrieving Dependency {} Version { }", dependency, e);
            }
        }
        return dependencyVersion;
    }

    /**
     * putIfAbsent keeps any value the user already set. For framework "testng" the SDK capability
     * becomes "testng-javaagent/" followed by the agent version.
     */
    private static void addDefaultCapabilities(BrowserStackConfig config) {

        if (config.getCapabilities() != null) {
            String hostName = UtilityMethods.getHostName();
            if (!hostName.isEmpty()) {
                config.getCapabilities().putIfAbsent("browserstack.hostName", hostName);
            }
            if (config.getFramework() != null) {
                String browserstackSDK = config.getFramework() + "-javaagent/" + javaAgentVersion;
                config.getCapabilities().putIfAbsent("browserstackSDK", browserstackSDK);
            }

        }

    }

    /**
     * Starts Local only when browserstackLocal is enabled and this is the parent process (index
     * null or empty). Missing or empty options are replaced by a new map, and the access key is
     * always written under "key", overwriting any value given there.
     */
    private static void startBrowserStackLocal(BrowserStackConfig config, String index) throws BrowserStackSDKException {

        if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal()) && (index == null || index.isEmpty())) {
            logger.info("Starting BrowserStack Local......");
            if (config.getBrowserStackLocalOptions() == null || config.getBrowserStackLocalOptions().size() <= 0) {
                config.setBrowserStackLocalOptions(new HashMap<>());
            }
            config.getBrowserStackLocalOptions().put("key", config.getAccessKey());
            LocalFactory.createInstance(config.getBrowserStackLocalOptions());
        }
    }

    /**
     * Registered as a shutdown hook in the parent only. At JVM exit it prints the Local nudge
     * message, then fetches build details, then sends the successful-test funnel event, in that
     * order.
     */
    static class FinalExecution extends Thread {
        @Override
        public void run() {
            UtilityMethods.printNudgeLocalNotSetError();
            UtilityMethods.getBuildDetails();
            FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);
        }
    }

}
