/*
 * Builds telemetry events about an SDK run and posts them over HTTP. sendSDKEvent chooses between
 * an observability analytics endpoint and a funnel instrumentation endpoint, builds the matching
 * JSON payload from the shared static BrowserStackConfig, and passes it to fireRequest.
 * fireRequest signs the request with basic credentials from the same config and sends it through
 * an OkHttp client from getHttpClient, which adds an HTTP proxy and proxy authentication when
 * proxy settings exist. sendSDKEvent logs every failure at debug level and swallows it. Both
 * payload builders read the static config field, so setBrowserStackConfig must run before sending
 * if the default instance is not wanted.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunnelInstrumentation {

    private static final Logger logger = LoggerFactory.getLogger(FunnelInstrumentation.class);
    /**
     * Shared by all threads and read by both payload builders; when it is null, sendSDKEvent sends
     * nothing.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

    public static void setBrowserStackConfig(BrowserStackConfig config) {
        browserStackConfig = config;
    }

    /**
     * With isObs true, eventType is sent as the crash stack trace of an observability event; with
     * isObs false, it becomes the funnel event_type and the config's global exception message is
     * attached as the error.
     */
    public static void sendSDKEvent(String eventType, boolean isObs) {
        try {
            if (browserStackConfig != null) {
                String apiUrl;
                String eventName;
                JSONObject params;

                if (isObs) {
                    apiUrl = Constants.OBSERVABILITY_API_URL + "/" + Constants.OBSERVABILITY_ANALYTICS_URL;
                    params = createParamsForObservabilityEvent(eventType);
                    eventName = Constants.OBSERVABILITY_ANALYTICS_TAG;
                } else {
                    apiUrl = String.format("%s/%s", Constants.BROWSERSTACK_API_URL, Constants.FUNNEL_INSTRUMENTATION_API_URL);
                    params = createParamsForEvent(eventType, browserStackConfig.getGlobalExceptionMessage());
                    eventName = eventType;
                }

                // fireRequest returns an empty string on failure or on a missing body, so the
                // debug line then shows an empty response.
                String response = fireRequest(browserStackConfig, apiUrl, params);
                logger.debug("API Event {} response - {}", eventName, response);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps telemetry from ever breaking the caller, including index or
            // null errors raised while building params.
            logger.debug(String.format("sendAmplitudeEvent failed - %s", t));
        }
    }
    /**
     * The crash report goes under exception.stacktrace, with error explicitly null. hashed_id is
     * element 1 of the TestOps auth list, so that list needs at least two entries; otherwise the
     * index error propagates to the caller.
     */
    public static JSONObject createParamsForObservabilityEvent(String crashReport) {
        ArrayList<String> testOpsCreds = ObservabilityUtilityMethods.getTestOpsAuth();

        JSONObject params = new JSONObject();
        params.put("hashed_id", testOpsCreds.get(1));

        JSONObject observability_version = new JSONObject();
        observability_version.put("frameworkName", "TestNG");
        observability_version.put("frameworkVersion", browserStackConfig.getTestNGVersion());
        observability_version.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        observability_version.put("source", browserStackConfig.getArchetypeSource());
        params.put("observability_version", observability_version);

        // Creating Exception and Config data for the JSON object
        JSONObject exceptionData = new JSONObject();
        exceptionData.put("error",null);
        exceptionData.put("stacktrace",crashReport);
        params.put("exception",exceptionData);

        JSONObject configData = new JSONObject();
        configData.put("framework",browserStackConfig.getFramework());
        configData.put("capabilities",browserStackConfig.getCapabilities());

        ArrayList<Platform> platforms = browserStackConfig.getPlatforms();

        JSONArray arrayPlatforms = new JSONArray(platforms);
        configData.put("platforms",arrayPlatforms);

        configData.put("localOptions", browserStackConfig.getBrowserStackLocalOptions());
        configData.put("browserstackAutomation", browserStackConfig.shouldPatch());
        configData.put("appOptions",browserStackConfig.getAppOptions());
        configData.put("isW3C",browserStackConfig.getUseW3C());
        configData.put("proxySettings",browserStackConfig.getProxySettings());

        // Yields null when either the capabilities map or its projectName key is absent; otherwise
        // it is the value's toString.
        String projName = (browserStackConfig.getCapabilities() != null && browserStackConfig.getCapabilities().get("projectName") != null) ? browserStackConfig.getCapabilities().get("projectName").toString() : null;
        configData.put("projectName",projName);
        configData.put("buildNameYml",browserStackConfig.getBuildNameYml());
        JSONObject envInfo = new JSONObject();
        // Unset environment variables are stored as null values rather than left out.
        envInfo.put("BROWSERSTACK_BUILD", System.getenv("BROWSERSTACK_BUILD"));
        envInfo.put("BROWSERSTACK_BUILD_NAME", System.getenv("BROWSERSTACK_BUILD_NAME"));
        envInfo.put("BUILD_TAG", System.getenv("BUILD_TAG"));
        configData.put("env",envInfo);
        params.put("config",configData);
        return params;
    }

    /**
     * The payload carries the user name and access key in its top level; descriptive properties go
     * in a nested event_properties object.
     */
    public static JSONObject createParamsForEvent(String api_name, String exception) {
        JSONObject data = new JSONObject();
        JSONObject eventProps = new JSONObject();

        String hostName = UtilityMethods.getHostName();
        String[] product = getProducts(browserStackConfig);

        data.put("userName", browserStackConfig.getUserName());
        data.put("accessKey", browserStackConfig.getAccessKey());
        data.put("event_type", api_name);

        eventProps.put("language", "java");
        // The product array is sent as one string; for example, {"automate"} becomes "[automate]".
        eventProps.put("product", Arrays.toString(product));

        if (browserStackConfig.getCapabilities() != null) {
            if (browserStackConfig.getCapabilities().get("browserstackSDK") != null) {
                eventProps.put("referrer",
                        browserStackConfig.getCapabilities().get("browserstackSDK"));
            }
            if (browserStackConfig.getCapabilities().get("buildName") != null) {
                eventProps.put("buildName", browserStackConfig.getCapabilities().get("buildName"));
            }
        }
        if (browserStackConfig.getFramework() != null) {
            // For example, framework "testng" gives "java_testng".
            eventProps.put("language_framework", String.join("_", "java", browserStackConfig.getFramework()));
        }
        if (browserStackConfig.getBuildIdentifier() != null) {
            eventProps.put("buildIdentifier", browserStackConfig.getBuildIdentifier());
        }
        if (System.getProperty("os.name") != null) {
            eventProps.put("os", System.getProperty("os.name"));
        }
        // An empty host name is omitted here and may then be defaulted by the loop below.
        if (!hostName.isEmpty()) {
            eventProps.put("hostname", hostName);
        }
        // Ensure all properties are initialised
        for (String property : Constants.FUNNEL_EVENT_PARAMS) {
            // Runs after every optional property is set, so only keys still missing get "unknown".
            if (!eventProps.containsKey(property)) {
                eventProps.put(property, "unknown");
            }
        }
        // Set after the defaulting loop, so a real message overrides any "unknown" placeholder.
        if (!UtilityMethods.isNullOrEmpty(exception)) {
            eventProps.put("error", exception);
        }
        data.put("event_properties", eventProps);
        return data;
    }
    /**
     * Checks run in order: a TestOps-only session, then a TestOps-plus-Automate session with a
     * supported framework (app or web products, chosen by whether app options exist), then a
     * patched non-TestOps session (automate or app-automate). Anything else, including an
     * exception such as a null framework in the second check, falls back to {"automate"}.
     */
    public static String[] getProducts(BrowserStackConfig _config) {
        String[] products = new String[]{"automate"};
        String[] app_product = new String[]{"app-automate"};
        try {
            if (_config.isTestOpsSession() && !_config.isAutomateSession()) {
                return Constants.PRODUCT_IF_NOT_BROWSERSTACK_INFRA;
            } else if (_config.isTestOpsAutomateSession() && Arrays.stream(Constants.SUPPORTED_OBS_FRAMEWORKS).anyMatch(str -> _config.getFramework().equalsIgnoreCase(str))) {
                if (_config.getAppOptions() != null) {
                    return Constants.APP_AUTOMATE_PRODUCTS;
                }
                return Constants.AUTOMATE_PRODUCTS;
            } else if (_config.shouldPatch() && !_config.isTestOpsSession()) {
                if (_config.getAppOptions() == null) {
                    return products;
                }
                return app_product;
            }
        } catch (Throwable t) {
            logger.debug("Error in getting Product {}", t.toString());
        }
        return products;
    }


    /**
     * Credentials come from the config argument, not the static field, and a new client is built
     * for every call.
     */
    public static String fireRequest(BrowserStackConfig browserStackConfig, String url, JSONObject params) {
        final String credential = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, params.toJSONString());
        HashMap<String, Object> proxySettings = browserStackConfig.getProxySettings();
        String responseBody = "";
        OkHttpClient client = getHttpClient(proxySettings);
        Request request = new Request.Builder()
                .addHeader("Authorization", credential)
                .addHeader("Content-type", "application/json").post(body).url(url).build();

        // try-with-resources closes the response; any network or read failure is logged and leaves
        // the empty-string result.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody respBodyObj = response.body();
            if (respBodyObj != null) {
                responseBody = respBodyObj.string();
            }
        } catch (Throwable t) {
            logger.debug(String.format("API Request failed - %s", t));
        }
        return responseBody;
    }

    /**
     * Every client uses 30-second connect, read and write timeouts. A default client is built
     * first so that it is still returned if reading the proxy settings throws.
     */
    public static OkHttpClient getHttpClient(HashMap<String, Object> proxySettings) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
        try {
            Authenticator proxyAuthenticator = null;
            Proxy proxy = null;
            if (proxySettings != null) {
                // proxyPort must be a String holding a number: a missing or non-numeric value, or
                // a non-String value, throws and leaves the default client. A missing host becomes
                // the text "null" through String.valueOf.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
                // OkHttp calls this when the proxy challenges the request; it retries the same
                // request with basic Proxy-Authorization built from proxyUser and proxyPass, which
                // become "null" when absent.
                proxyAuthenticator = (route, response) -> {
                    final String proxyCredential = Credentials.basic(String.valueOf(proxySettings.get("proxyUser")),
                            String.valueOf(proxySettings.get("proxyPass")));
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", proxyCredential)
                            .build();
                };
            }
            if (proxy != null) {
                client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).proxy(proxy).proxyAuthenticator(proxyAuthenticator).build();
            } else {
                // Rebuilds a client with the same settings as the default one.
                client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
            }
        } catch (Throwable t) {
            logger.debug("Error in getting client {}", t.toString());
        }
        return client;
    }
}
