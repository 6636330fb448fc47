/*
 * Rewrites selected test-library classes as they load, so that WebDriver, Appium and Playwright
 * sessions go to the URL from UtilityMethods.getHubUrl() with capabilities taken from the config,
 * and so that test frameworks report session names and pass or fail status per thread. transform
 * filters by class name, parses the class with Javassist and passes its declared methods and
 * constructors to each patch method. Each patch checks the class name itself and inserts generated
 * Java source with insertBefore, insertAfter, addCatch or setBody. The config stored by init must
 * be set before any listed class is transformed. Generated code shares per-thread maps keyed by
 * the current thread id, filled when a RemoteWebDriver is built or a Playwright page is opened.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URLEncoder;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.runtime.Desc;
import javassist.scopedpool.ScopedClassPoolFactoryImpl;
import javassist.scopedpool.ScopedClassPoolRepositoryImpl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverServiceTransformer implements ClassFileTransformer {
   
    private static final Logger logger= LoggerFactory.getLogger(DriverServiceTransformer.class);
	
	/**
	 * Builds one scoped Javassist pool per transform call, bound to the loader that is defining
	 * the class and parented by the default pool from init, so type names in inserted source
	 * resolve against the library's own loader.
	 */
	private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
    /**
     * The default Javassist pool; null until init runs, so it must be set before transform is
     * called for a listed class.
     */
    private ClassPool classPool;

    /**
     * Read by every patch method. Until init or setBrowserStackConfig sets it, the first listed
     * class throws inside transform and loads with its original bytes.
     */
    private BrowserStackConfig browserStackConfig;

    public BrowserStackConfig getBrowserStackConfig() {
        return browserStackConfig;
    }

    /**
     * Replaces the config for later transform calls only; classes already transformed keep the
     * config values that were spliced into their generated source as literals.
     */
    public void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        this.browserStackConfig = browserStackConfig;
    }

    /**
     * Must run before any listed class is transformed: it stores the default pool that parents
     * every per-loader pool, and it stores the config.
     */
    public void init(BrowserStackConfig browserStackConfig) {
        // Makes Javassist's runtime descriptor lookups in generated code go through the thread
        // context class loader rather than the loader of Javassist itself.
        Desc.useContextClassLoader = true;
        this.classPool = ClassPool.getDefault();
        this.browserStackConfig = browserStackConfig;
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
                            final ProtectionDomain protectionDomain, final byte[] classFileBuffer) {
        // Starts as the unchanged input and is replaced only once the rewritten class has been
        // turned into bytecode, so an exception anywhere below returns the original class.
        byte[] byteCode = classFileBuffer;

        // className is the slash-separated internal name, such as
        // org/openqa/selenium/remote/RemoteWebDriver; classes outside the list return before any
        // parsing.
        if (!Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(className)) {
            return byteCode;
        }

        // A fresh scoped pool on every call, so lookups for one loader's classes do not mix with
        // those of another loader.
        ClassPool classPool = classPoolFactory.create(loader, this.classPool, ScopedClassPoolRepositoryImpl.getInstance());
        try {

            // Builds the CtClass from the bytes handed in, so the patches apply to exactly the
            // class version being defined.
            CtClass cc = classPool.makeClass(new ByteArrayInputStream(classFileBuffer));
            // Declared members only: inherited methods are not patched here. Every patch method
            // below receives these same two arrays.
            CtMethod[] methods = cc.getDeclaredMethods();
           
            CtConstructor[] constructors = cc.getDeclaredConstructors();
           
            
            // With patching on, every no-argument method returning java.net.URL in these three
            // classes returns the hub URL before its own body runs, so a driver service or
            // executor reports the hub as its address whatever it was built with.
            if (getBrowserStackConfig().shouldPatch() && (className.equalsIgnoreCase("org/openqa/selenium/remote/service/DriverService") || className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor") || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor")) ) {
        		for (CtMethod method: methods) {
					
        			MethodInfo info = method.getMethodInfo();
					if (info.getDescriptor().equalsIgnoreCase("()Ljava/net/URL;")) {
						// getHubUrl() is evaluated on each call, so a later setHubUrl, such as the
						// SSL fallback in injectCapabilities, changes what these methods return
						// from then on.
						method.insertBefore("return new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
						
					}
				}
        		
        		// Executor constructors that take a java.net.URL also get addressOfRemoteServer
        		// assigned from getHubUrl() before their body runs; buildExecutorSetupCode and the
        		// Safari and Appium patches construct these executors with a null URL.
        		if (className.equalsIgnoreCase("org/openqa/selenium/remote/HttpCommandExecutor") || className.equalsIgnoreCase("io/appium/java_client/remote/AppiumCommandExecutor")) {
        			for (CtConstructor constructor : constructors) {
                    	String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                    	
                    	if (constructorDescriptor.contains("java/net/URL")) {
                    		constructor.insertBefore("addressOfRemoteServer = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl());");
                    	}
                    }
        		}
        	}
            
            
            // Driver-binary lookup and the IE and Safari constructor changes run only with
            // patching on; each call does nothing unless className matches its own target.
            if (getBrowserStackConfig().shouldPatch()) {
            	patchFindDefaultExecutable(className, methods);
            	patchInternetExplorerConstructors(className, constructors);
            	patchSafariDriver(className, methods, constructors);
            }


            // Runs whatever shouldPatch says: inside it only the capability, executor and method
            // patches are gated, while registering the driver for the current thread always
            // happens.
            injectCapabilities(className, methods, constructors);
            
            // The Allure patch runs for any setting, as does the CDP patch below when its
            // capability key is present.
            patchAllureMethods(className, methods);
            
            
            // Only configs whose capabilities contain the seleniumCdp key get the CDP endpoint
            // override; a null capability map skips it.
            if (getBrowserStackConfig().getCapabilities() != null && getBrowserStackConfig().getCapabilities().containsKey("seleniumCdp")) {
            	patchCdpEndpoint(className, methods);
            }

            // Appium driver constructors are redirected only when there are no app options; with
            // an app configured, injectCapabilities sets appium:app on the session instead.
            if (getBrowserStackConfig().shouldPatch() && browserStackConfig.getAppOptions() == null) {
            	patchAppiumDriverConstructors(className, constructors);
            }

            if (getBrowserStackConfig().shouldPatch()) {
            	patchPlaywright(className, methods);
            }

            // Cucumber patches are chosen by substring, so any framework name containing cucumber
            // qualifies; the TestNG data-provider and plugin-option patches additionally need
            // patching on.
            if ((browserStackConfig.getFramework() != null) &&
            browserStackConfig.getFramework().contains("cucumber")) {
                patchCucumber(className, methods,constructors);
                if (getBrowserStackConfig().shouldPatch()) {
                	patchTestNgDataProvider(className,methods);
                    patchCucumberPluginOption(className,constructors);
                }
            }

            // Without patching the class is emitted here, carrying only the changes above and
            // skipping the parallel-execution, Surefire, JUnit and static-driver patches that
            // follow.
            if (!getBrowserStackConfig().shouldPatch()) {
                cc.rebuildClassFile();
                byteCode = cc.toBytecode();
                cc.detach();
                return byteCode;
            }

            // Only when a framework is set and none of SUPPORTED_FRAMEWORKS occurs in its name is
            // the JUnit Platform parallel configuration adjusted.
            if ((browserStackConfig.getFramework() != null) &&
            Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(framework -> browserStackConfig.getFramework().contains(framework))) {
            	patchParallelExecutionConfig(className,constructors);
            }
            
        	
            // contains versus equalsIgnoreCase: a framework name that merely includes junit4 gets
            // the Surefire thread settings, while the JUnit 4 runner hooks below need the name to
            // be exactly junit4, ignoring case.
            if ((browserStackConfig.getFramework() != null) && browserStackConfig.getFramework().contains("junit4")) {
            	patchSurefireBooter(className, constructors);
            }

            if ((browserStackConfig.getFramework() != null) && browserStackConfig.getFramework().equalsIgnoreCase("junit4")) {
                patchJUnit4Methods(className,methods);
            }

            if ((browserStackConfig.getFramework() != null) && browserStackConfig.getFramework().equalsIgnoreCase("junit5")) {
                patchJUnit5Methods(className,methods);
            }

            // Needs both patching and the static WebDriver setting; it makes public instance
            // methods of listed driver classes forward to the driver registered for the calling
            // thread.
            if (browserStackConfig.shouldPatch() && browserStackConfig.getStaticWebDriver()) {
            	addStaticDriverPatch(className, methods);
            }

            // detach drops the CtClass from the scoped pool once its bytes have been taken.
            cc.rebuildClassFile();
            byteCode = cc.toBytecode();
            cc.detach();
        } catch (Throwable e) {
        	logger.error(e.getLocalizedMessage());
        	e.printStackTrace();
        }

        return byteCode;

    }
    
    /**
     * Builds the JSON that patchPlaywright URL-encodes onto the Playwright hub URL. It adds
     * credentials, the build identifier, the local tunnel keys, the global capabilities and then
     * one platform's capabilities, in that order, so a later key replaces an earlier one with the
     * same name.
     */
    private JSONObject getPlaywrightCaps() {
    	
		JSONObject caps = new JSONObject();
		caps.put("browserstack.username", getBrowserStackConfig().getUserName());
		caps.put("browserstack.accessKey", getBrowserStackConfig().getAccessKey());
		
		// A build identifier equal to the text null, in any case, is treated the same as a real
		// null and left out.
		if (browserStackConfig.getBuildIdentifier() != null && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
			caps.put("browserstack.buildIdentifier", getBrowserStackConfig().getBuildIdentifier());
		}
		
		// Local keys are added only when castNullToBoolean of the local setting is true; the
		// identifier comes from getLocalIdentifier and is omitted when that returns null.
		if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
			caps.put("browserstack.local", getBrowserStackConfig().getBrowserstackLocal());
			String localIdentifier = getLocalIdentifier();
			if (localIdentifier != null) {
				caps.put("browserstack.localIdentifier", localIdentifier);
			}
		}
		
		
		(getBrowserStackConfig().getCapabilities()).forEach((key, value) -> {
			// Keys found in the JsonWire map are renamed to its value and others are kept.
			// buildName and projectName are also written as build and project, so buildName set to
			// nightly yields both build and buildName equal to nightly.
			String browserstackCapabilityName = BrowserStackConfig.getJsonWireHashMap().containsKey(key)
					? (String) BrowserStackConfig.getJsonWireHashMap().get(key) : key;
			
			if (Objects.equals(browserstackCapabilityName, "buildName")){
				caps.put("build", value.toString());
				caps.put(browserstackCapabilityName, value.toString());
			} else if (Objects.equals(browserstackCapabilityName, "projectName")) {
				caps.put("project", value.toString());
				caps.put(browserstackCapabilityName, value.toString());
			} else if (value instanceof Boolean) {
				caps.put(browserstackCapabilityName, value);
			} else if (value instanceof HashMap) {
				HashMap<String,Object> capMap = (HashMap<String,Object>) value;
				caps.put(browserstackCapabilityName, new JSONObject(capMap));
			} else if (value instanceof ArrayList) {
				caps.put(browserstackCapabilityName, value);
			} else {
				caps.put(browserstackCapabilityName, value.toString());
			}
		});
		
		// The environment variable wins over the system property of the same name, and with
		// neither set the first platform is used. A value that is not a number, or that is past
		// the end of the list, throws in the lookup below; patchPlaywright catches this and leaves
		// launch unpatched.
		String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
		if (platformIndex == null) {
			platformIndex = "0";
		}
		
		
		// add platform caps
		if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()) {
			Platform p = getBrowserStackConfig().getPlatforms().get(Integer.parseInt(platformIndex));
		
			if (p.getOs() != null) {
				caps.put("os", p.getOs());
			}
			if (p.getOsVersion() != null) {
				caps.put("os_version", p.getOsVersion());
			}
			
			// org.json removes a key that is put with null, so a platform without a browser or
			// browser version simply lacks those keys.
			caps.put("browser", p.getBrowser());
			caps.put("browser_version", p.getBrowserVersion());
			// Platform capabilities use the same renaming and typing as the global ones but
			// without the build and project aliases. Because they are added last, they replace a
			// global key of the same name.
			p.getCapabilities().forEach((key, value) -> {
				String browserStackCapName = BrowserStackConfig.getJsonWireHashMap().containsKey(key) ? (String) BrowserStackConfig.getJsonWireHashMap().get(key): key;
				if (value instanceof Boolean) {
					caps.put(browserStackCapName, value);
				} else if (value instanceof HashMap) {
					HashMap<String,Object> capMap = (HashMap<String,Object>) value;
					caps.put(browserStackCapName, new JSONObject(capMap));
				} else if (value instanceof ArrayList) {
					caps.put(browserStackCapName, value);
				} else {
					caps.put(browserStackCapName, value.toString());
				}
			});
		}
	
		return caps;
    }

    /**
     * Patches findDefaultExecutable to return a temporary .exe file.
     */
    private void patchFindDefaultExecutable(String className, CtMethod[] methods) throws CannotCompileException {
    	
    	// Only classes listed in MODIFY_EXECUTABLE_CLASS are patched. If creating the temp file
    	// throws, the empty catch lets the original method body run as before.
    	if (Arrays.asList(Constants.MODIFY_EXECUTABLE_CLASS).contains(className)) {
            for (final CtMethod method : methods) {
            	
            	MethodInfo info = method.getMethodInfo();
                if (info.getName().equalsIgnoreCase("findDefaultExecutable")) {

                    StringBuilder src = new StringBuilder();
                    src.append(" try {\n");
                    src.append("   java.io.File tempFile = null;\n");
                    // createTempFile makes a new empty file with a .exe suffix on every call, and
                    // deleteOnExit removes each one when the JVM ends.
                    src.append("   tempFile = java.io.File.createTempFile(\"Webdriver\",\".exe\");\n");
                    src.append("   tempFile.deleteOnExit();\n");
                    src.append("   return tempFile; \n");
                    src.append("} catch (java.lang.Exception e) {} \n ");

                    method.insertBefore(src.toString());
                }
            }
        }
    
    }


    /**
     * For each public non-static method of a class listed in MODIFY_DRIVER_CLASSES, prepends code
     * that looks up the driver registered for the current thread id. When that driver exists and
     * is a different object by hashCode, the call is forwarded to it with the same arguments and
     * its result is returned.
     */
    private static void addStaticDriverPatch(String className,CtMethod[] methods) {
        if (Arrays.asList(Constants.MODIFY_DRIVER_CLASSES).contains(className)) {
        	
        	StringBuilder src = new StringBuilder();
        	// Holds the method being patched so that the log line names it. A failure stops the
        	// loop, so methods patched before it keep their change and later ones are left alone.
        	String methodName = "";
            try {
            	
                for (final CtMethod method : methods) {
                	
                	
                	boolean publicModifier = Modifier.isPublic(method.getModifiers());
                	boolean staticModifier = Modifier.isStatic(method.getModifiers());
                	
                	if (publicModifier && !staticModifier) {
                		ArrayList<String> arguments = new ArrayList<>();
                	
                		String return_type = method.getReturnType().getName();
                		methodName = method.getName();
                		
		                // delegate to the driver registered for the current thread
		                String fullyQualifyDriverClassName = className.replace("/",".");
		                // The key expression Integer.valueOf((int) Thread.currentThread().getId())
		                // must stay identical to the one used when injectCapabilities registers
		                // drivers, or every lookup misses.
		                src.append(fullyQualifyDriverClassName + " bstack_driver = ("+fullyQualifyDriverClassName+") com.browserstack.utils.BrowserStackDriverMap.getBrowserStackDriverMap().get(Integer.valueOf((int) Thread.currentThread().getId()));");
		                // The hashCode comparison stops the registered driver from forwarding to
		                // itself, so a call on the registered driver runs its own body.
		                src.append("if (bstack_driver != null && bstack_driver.hashCode() != this.hashCode()) {");
		                 
		                // Arguments are forwarded by position as $1..$n. A two-parameter method
		                // named name that returns a value yields return bstack_driver.name($1,
		                // $2); a void method gets the call followed by a bare return.
		                if (method.getParameterTypes().length > 0 ) {
		                	
			                for (int i = 0; i < method.getParameterTypes().length; i++) {
	                			arguments.add("$"+(i+1));
	                		}
			                
			                String params = String.join(", ", arguments);
			                
			                if (return_type.equals("void")) {
			                	src.append("bstack_driver." + methodName + "(" +params + ");");
			                	src.append("return;");
			                }
			                else {
			                	src.append(" return bstack_driver." + methodName + "(" +params + ");");
			                }
		                	
		                }
		                else {
		                	if (return_type.equals("void")) {
			                	src.append("bstack_driver." + methodName + "();");
			                	src.append("return;");
			                }
		                	else {
		                		src.append(" return bstack_driver." + methodName + "();");
		                	}	
		                	
		                }
		                src.append("}");
		                method.insertBefore(src.toString());
		                // A fresh builder for each method; reusing the old one would prepend all
		                // previous methods' forwarding code as well.
		                src = new StringBuilder();
                	}
                }
            } catch (Throwable e) {
                logger.error(String.format("Could not add static driver patch to - %s %s", (className+"-"+methodName), e.toString()));
            }

        }
    }

    /**
     * Patches only RemoteWebDriver. It builds Java source that, at the start of the session
     * constructor, assembles capabilities from the config and merges them into the caller's, then
     * swaps the command executor for one aimed at the hub. After construction it registers the
     * driver for the current thread. It also adds SSL fallback and local-tunnel hints to execute,
     * a local file detector, quit-time status updates and screenshot forwarding.
     */
    private void injectCapabilities(String className, CtMethod[] methods, CtConstructor[] constructors){
    	
    	if (className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
    		try {
    			// Set capabilities
    			String buildCapsCode;
    			// The W3C branch places vendor settings in one map, seleniumCapsMap, sent as
    			// bstack:options, and puts only root-allowed capabilities at the top level. The
    			// other branch sets flat keys on DesiredCapabilities.
    			if (getBrowserStackConfig().getUseW3C()) {
    				
    				HashMap<String,String> w3cHashMap = BrowserStackConfig.getW3CHashMap();
    				
    				StringBuilder searchStringBstack_Session = new StringBuilder();
    				searchStringBstack_Session.append("org.openqa.selenium.MutableCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.MutableCapabilities();\n");
    			
    				searchStringBstack_Session.append("java.util.HashMap/*<String,Object>*/ seleniumCapsMap = new java.util.HashMap/*<String,Object>*/();\n");
    				searchStringBstack_Session.append("    seleniumCapsMap.put(\"userName\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
    				searchStringBstack_Session.append("    seleniumCapsMap.put(\"accessKey\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");

    				if (browserStackConfig.getBuildIdentifier() != null && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
    					searchStringBstack_Session.append("        seleniumCapsMap.put(\"buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n");
    				}
    				if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
    					searchStringBstack_Session.append("    seleniumCapsMap.put(\"local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");
    					String localIdentifier = getLocalIdentifier();
    					if (localIdentifier != null) {
    						searchStringBstack_Session.append("    seleniumCapsMap.put(\"localIdentifier\", \"" + localIdentifier + "\");\n");
    					}
    				}
    				
    				// With an app id in the app options, the id is set at the root as appium:app,
    				// and the Appium capability names in APPIUM_ALLOWED_CAPS become allowed at the
    				// root below.
    				if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().containsKey("app")) {
    					String appId = getBrowserStackConfig().getAppOptions().get("app");
						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability( \"" + "appium:app" +"\", "+"\""+appId+"\");\n");
					}
    				
    				
    				(getBrowserStackConfig().getCapabilities()).forEach((key, value) -> {

    					
    					// Keys found in the W3C map are renamed. cleanName removes every
    					// non-alphanumeric character so that it can prefix a generated variable;
    					// for example, goog:chromeOptions gives googchromeOptionsoptionsMap.
    					final String browserstackCapabilityName = w3cHashMap.containsKey(key) ? w3cHashMap.get(key) : key;
    					
    					//fix capability title with invalid characters
    					String cleanName = browserstackCapabilityName.replaceAll("[^a-zA-Z0-9]", "");
    					
    					// A capability goes to the root when checkIfCapAllowedAtRoot accepts it,
    					// or when it is in APPIUM_ALLOWED_CAPS and an app is configured; there,
    					// toAppiumCapName adds the appium: prefix to listed names. Everything else
    					// goes into seleniumCapsMap and so ends up under bstack:options.
    					if (UtilityMethods.checkIfCapAllowedAtRoot(browserstackCapabilityName) || (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(browserstackCapabilityName) && 
    							getBrowserStackConfig().getAppOptions() != null && getBrowserStackConfig().getAppOptions().containsKey("app"))) {
    						
    						String capName = toAppiumCapName(browserstackCapabilityName);
    						// Booleans are emitted as bare true or false; other scalars are quoted
    						// through toJavaLiteral, so a number 30 reaches the session as the
    						// string 30.
    						if (value instanceof Boolean) {
        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", " +value+");\n");
        					} else if (value instanceof HashMap) {
        						// Map values become a generated HashMap variable through
        						// buildOptionsMapCode; it is declared first and then passed by
        						// name.
        						String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
        						searchStringBstack_Session.append(optionsMapString);
        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", "+cleanName+"optionsMap );\n");
        					} else if (value instanceof ArrayList) {
        						// Every list element is added as a quoted string, whatever its
        						// type.
        						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
        						((ArrayList<Object>) value).forEach( (val) -> {
        							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(val) + "\"); \n");
        						});
        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", optionsArray);\n");
        					} else {
        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
        					}

    					} else {

        					// Non-root capabilities follow the same typing rules but are put into
        					// seleniumCapsMap under the renamed key. Booleans fall through to the
        					// quoted-string case here.
        					if (value instanceof HashMap) {
        						String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
        						searchStringBstack_Session.append(optionsMapString);
        						searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserstackCapabilityName + "\", "+cleanName+"optionsMap );\n");

        					} else if (value instanceof ArrayList) {
        						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
        						((ArrayList<Object>) value).forEach( (val) -> {
        							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(val) + "\"); \n");
        						});
        						searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserstackCapabilityName + "\", optionsArray);\n");
        					} else {
								searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserstackCapabilityName + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
							}

    					}
    				});
    				
    				// The generated code picks which platform block applies to this thread. It
    				// splits the thread name on @ and stores the last piece in a system property
    				// named after the thread: for a thread named worker@2 the property becomes 2,
    				// while for a name without @ the last piece equals the whole name, so the
    				// property becomes 0.
    				searchStringBstack_Session.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
    				searchStringBstack_Session.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
    				searchStringBstack_Session.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
    				searchStringBstack_Session.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
    				searchStringBstack_Session.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
    				searchStringBstack_Session.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
					searchStringBstack_Session.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
					searchStringBstack_Session.append("    else { \n");
    				searchStringBstack_Session.append("        System.setProperty(sessionName, sessionCount); }\n");
    				
					// A platformIndex known at transform time, from the environment first and then
					// the system property, is written into the generated code as a literal and
					// overrides the index derived from the thread name.
					String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
    				if (platformIndex != null ) {
    					searchStringBstack_Session.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
    				}
    				
    				// One guarded block is emitted per platform, in list order. The generated
    				// platformCount goes 0, 1, 2 as each block ends, so with three platforms and
    				// the property set to 1, only the second platform's os, browser and
    				// capabilities are applied.
    				if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()) {
    					getBrowserStackConfig().getPlatforms().forEach((current_platform) ->  {
    						
    						searchStringBstack_Session.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
    						if (current_platform.getOs() != null) {
    							searchStringBstack_Session.append("        seleniumCapsMap.put(\"os\", \"" + current_platform.getOs() + "\");\n");
    						}
    						if (current_platform.getOsVersion() != null) {
    							searchStringBstack_Session.append("        seleniumCapsMap.put(\"osVersion\", \"" + current_platform.getOsVersion() + "\");\n");
    						}
    						// W3C sessions carry the browser under both browserName and browser
    						// inside the options map; browserName is later copied to the root for
    						// newer Selenium.
    						if (current_platform.getBrowser() != null) {
    							searchStringBstack_Session.append("        seleniumCapsMap.put(\"browserName\", \"" + current_platform.getBrowser() + "\");\n");
        						searchStringBstack_Session.append("        seleniumCapsMap.put(\"browser\", \"" + current_platform.getBrowser() + "\");\n");
    						}
    						
    						if (current_platform.getBrowserVersion() != null) {
    							searchStringBstack_Session.append("        seleniumCapsMap.put(\"browserVersion\", \"" + current_platform.getBrowserVersion() + "\");\n");
    						}
    						
    						
    						
    						// Per-platform capabilities follow the same root-or-options rule as
    						// the global ones. They are emitted after the global ones, so they win
    						// on duplicate keys.
    						current_platform.getCapabilities().forEach((key, value) -> {
    							
    							final String browserStackCapName = w3cHashMap.containsKey(key) ? w3cHashMap.get(key) : key;
    							
    							//fix capability title with invalid characters
    							String cleanName = browserStackCapName.replaceAll("[^a-zA-Z0-9]", "");
    							
    							if (UtilityMethods.checkIfCapAllowedAtRoot(browserStackCapName) ||  (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(browserStackCapName) && 
            							getBrowserStackConfig().getAppOptions() != null && getBrowserStackConfig().getAppOptions().containsKey("app"))) {
    								
    								String capName = toAppiumCapName(browserStackCapName);
    								if (value instanceof Boolean) {
    									
    	        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", " +value+");\n");
    	        					} else if (value instanceof HashMap) {
    	        						String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
    	        						searchStringBstack_Session.append(optionsMapString);
    	        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", "+cleanName+"optionsMap );\n");
    	        					} else if (value instanceof ArrayList) {
    	        						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
    	        						((ArrayList<Object>) value).forEach( (val) -> {
    	        							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(val) + "\"); \n");
    	        						});
    	        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", optionsArray);\n");
    	        					} else {
    	        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + capName + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
    	        					}
    							} else {
    								
    								if (value instanceof HashMap) {
            							String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
            							searchStringBstack_Session.append(optionsMapString);
            							searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserStackCapName + "\", "+cleanName+"optionsMap );\n");
            						} else if (value instanceof ArrayList) {
                						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
                						((ArrayList<Object>) value).forEach( (obj) -> {
                							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(obj) + "\"); \n");
                						});
                						searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserStackCapName + "\", optionsArray);\n");
                					}
    								else {
    									searchStringBstack_Session.append("    seleniumCapsMap.put(\"" + browserStackCapName + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
    								}                
    								
    							}
    							
    						});
    						
    						searchStringBstack_Session.append("    } \n");
    						searchStringBstack_Session.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
    					});
    				}
    				
    				//merge capabilities based on version
    				if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.6.0")) {
    					searchStringBstack_Session.append("    if (desiredCapabilities.asMap().containsKey(\"bstack:options\")) {\n");
						searchStringBstack_Session.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) desiredCapabilities.getCapability(\"bstack:options\");\n");
						searchStringBstack_Session.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
						searchStringBstack_Session.append("    } else {\n");
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap); }\n");
    				
    					searchStringBstack_Session.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(desiredCapabilities);\n");
        				
    					// The merge direction differs. With the 3.3.0 check true, the caller's
    					// capabilities are merged into the generated ones; otherwise the generated
    					// ones are merged into a copy of the caller's. In Selenium, merge gives
    					// precedence to its argument.
    					if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.3.0")) {
        					searchStringBstack_Session.append("    desiredCapabilities = browserstackDesiredCapabilities.merge(mutableCapabilities);\n");
        				}
        				else {
        					searchStringBstack_Session.append("    desiredCapabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
        				}
    					
    				} else {
    					// browserName and browserVersion are copied from seleniumCapsMap to the
    					// root; they are null there when no platform block set them.
    					searchStringBstack_Session
						.append("    browserstackDesiredCapabilities.setCapability(\"browserName\", seleniumCapsMap.get(\"browserName\"));\n");
    					searchStringBstack_Session
						.append("    browserstackDesiredCapabilities.setCapability(\"browserVersion\", seleniumCapsMap.get(\"browserVersion\"));\n");
    					
    					searchStringBstack_Session.append("    if (capabilities.asMap().containsKey(\"bstack:options\")) {\n");
						searchStringBstack_Session.append("        java.util.HashMap/*<String,Object>*/ capabilitiesObject = (java.util.HashMap/*<String,Object>*/) capabilities.getCapability(\"bstack:options\");\n");
						searchStringBstack_Session.append("        capabilitiesObject.putAll(seleniumCapsMap);\n");
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", capabilitiesObject);\n");
						searchStringBstack_Session.append("    } else {\n");
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"bstack:options\", seleniumCapsMap); }\n");
    				
    					searchStringBstack_Session.append("    org.openqa.selenium.MutableCapabilities mutableCapabilities = new org.openqa.selenium.MutableCapabilities(capabilities);\n");
    					searchStringBstack_Session.append("    try { \n");
    					
    					// The caller's moz:debuggerAddress is cleared unless the hub browser is
    					// firefox, compared ignoring case. Any exception in this check is
    					// swallowed, so session creation continues.
    					searchStringBstack_Session.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browserName\") != null){ \n");
    					searchStringBstack_Session.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browserName\")); \n");
						searchStringBstack_Session.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n mutableCapabilities.setCapability(\"moz:debuggerAddress\", null); } \n");
						searchStringBstack_Session.append("        } \n");
						searchStringBstack_Session.append("    } catch (java.lang.Exception e) {} \n");
						
    					// The generated capabilities are merged last, over a copy of the caller's,
    					// so they take precedence.
    					searchStringBstack_Session.append("    capabilities = mutableCapabilities.merge(browserstackDesiredCapabilities);\n");
    				}
    				
                 	
            		buildCapsCode = searchStringBstack_Session.toString();
                 } else {

    				// Legacy branch: config keys go straight onto DesiredCapabilities under their
    				// own names, with no root-or-options split and no renaming.
    				StringBuilder searchStringBstack_Session = new StringBuilder();

    				searchStringBstack_Session.append("org.openqa.selenium.remote.DesiredCapabilities browserstackDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities();\n");
    				searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.user\", \"" + getBrowserStackConfig().getUserName() + "\");\n");
    				searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.key\", \"" + getBrowserStackConfig().getAccessKey() + "\");\n");

    				if (browserStackConfig.getBuildIdentifier() != null && !browserStackConfig.getBuildIdentifier().equalsIgnoreCase("null")) {
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.buildIdentifier\", \"" + getBrowserStackConfig().getBuildIdentifier() + "\");\n");
    				}
    				if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal())) {
    					searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.local\", \"" + getBrowserStackConfig().getBrowserstackLocal() + "\");\n");
    					String localIdentifier = getLocalIdentifier();
    					if (localIdentifier != null) {
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browserstack.localIdentifier\", \"" + localIdentifier + "\");\n");
    					}
    				}
    				
    				if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().containsKey("app")) {
						String appId = getBrowserStackConfig().getAppOptions().get("app");

						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability( \"" + "app" +"\", "+"\""+appId+"\");\n");
					}
    				
    				getBrowserStackConfig().getCapabilities().forEach((key, value) -> {
    					String cleanName = key.replaceAll("[^a-zA-Z0-9]", "");

    					// buildName and projectName also produce build and project. The type chain
    					// below is a separate if, so these two keys are set once more according to
    					// their value type.
    					if (Objects.equals(key, "buildName")){
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"build\", \"" + toJavaLiteral(value) + "\");\n");
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"" + key + "\", \"" + toJavaLiteral(value) + "\");\n");
    					} else if (Objects.equals(key, "projectName")){
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"project\", \"" + toJavaLiteral(value) + "\");\n");
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"" + key + "\", \"" + toJavaLiteral(value) + "\");\n");
    					}

    					if (value instanceof Boolean) {
    						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", " +value+");\n");
    					} else if (value instanceof HashMap) {
							String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
							searchStringBstack_Session.append(optionsMapString);
							searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", "+cleanName+"optionsMap );\n");
						} else if (value instanceof ArrayList) {
    						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
    						((ArrayList<Object>) value).forEach( (val) -> {
    							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(val) + "\"); \n");
    						});
    						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", optionsArray);\n");
    					} else {
							searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"" + key + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
						}               
    				});
    				
    				searchStringBstack_Session.append("    java.lang.String threadName = Thread.currentThread().getName();\n");
    				searchStringBstack_Session.append("    java.lang.String [] threadSplit = threadName.split(\"[@]\");\n");
    				searchStringBstack_Session.append("    java.lang.String sessionCount = threadSplit[threadSplit.length -1];\n");
    				searchStringBstack_Session.append("    java.lang.String sessionName = Thread.currentThread().getName();\n");
    				searchStringBstack_Session.append("    java.lang.Integer platformCount = java.lang.Integer.valueOf(0); \n");
    				searchStringBstack_Session.append("    if(sessionName.equals(String.valueOf(sessionCount))) { \n");
					searchStringBstack_Session.append("        System.setProperty(sessionName, String.valueOf(platformCount)); }\n");
					searchStringBstack_Session.append("    else { \n");
    				searchStringBstack_Session.append("        System.setProperty(sessionName, sessionCount); }\n");
    				
					// Same transform-time platformIndex override and per-platform blocks as the
					// W3C branch, but the platform fields use the os, os_version, browser and
					// browser_version keys.
					String platformIndex = System.getenv("platformIndex") != null ? System.getenv("platformIndex") : System.getProperty("platformIndex");
    				if (platformIndex != null) {
    					searchStringBstack_Session.append("    System.setProperty(sessionName, \"" + platformIndex + "\"); \n");
    				}
    				
    				if (getBrowserStackConfig().getPlatforms() != null && !getBrowserStackConfig().getPlatforms().isEmpty()) {
    					
    					getBrowserStackConfig().getPlatforms().forEach((current_platform) -> {
    						searchStringBstack_Session.append("    if(System.getProperty(sessionName).equals(String.valueOf(platformCount))) { \n");
    						if (current_platform.getOs() != null) {
    							searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"os\", \"" + current_platform.getOs() + "\");\n");
    						}
    						if (current_platform.getOsVersion() != null) {
    							searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"os_version\", \"" + current_platform.getOsVersion() + "\");\n");
    						}
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browser\", \"" + current_platform.getBrowser() + "\");\n");
    						searchStringBstack_Session.append("        browserstackDesiredCapabilities.setCapability(\"browser_version\", \"" + current_platform.getBrowserVersion() + "\");\n");
    					
    						current_platform.getCapabilities().forEach((key, value) -> {
    							String cleanName = key.replaceAll("[^a-zA-Z0-9]", "");
    							if (value instanceof Boolean) {
    	        						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", " +value+");\n");
    	        					} else if (value instanceof HashMap) {
        								String optionsMapString = buildOptionsMapCode(cleanName, value, new StringBuilder());
        								searchStringBstack_Session.append(optionsMapString);
        								searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", "+cleanName+"optionsMap );\n");
        							} else if (value instanceof ArrayList) {
                						searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
                						((ArrayList<Object>) value).forEach( (obj) -> {
                							searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(obj) + "\"); \n");
                						});
                						searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", optionsArray);\n");
                					} else {
								searchStringBstack_Session.append("    browserstackDesiredCapabilities.setCapability(\"" + key + "\", "+"\"" +toJavaLiteral(value)+"\");\n");
							}
    							
    							
    						});
    						
    						searchStringBstack_Session.append("    } \n");
    						searchStringBstack_Session.append("    platformCount = Integer.valueOf(platformCount.intValue() + 1); \n");
    					});
    				}
    				
    				//merge capabilities based on version
    				if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.3.0")) {
    					searchStringBstack_Session.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
    					searchStringBstack_Session.append("        desiredCapabilities = browserstackDesiredCapabilities.merge(newDesiredCapabilities);\n");
    				} else if (UtilityMethods.isComparableVersionSmall(this.browserStackConfig.getSeleniumVersion(), "3.6.0")) {
    					searchStringBstack_Session.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(desiredCapabilities);\n");
    					searchStringBstack_Session.append("        desiredCapabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
    				} else {
    					searchStringBstack_Session.append("    org.openqa.selenium.remote.DesiredCapabilities newDesiredCapabilities = new org.openqa.selenium.remote.DesiredCapabilities(capabilities);\n");
    					searchStringBstack_Session.append("    try { \n");
    					
    					// Drop moz:debuggerAddress for browsers other than Firefox
    					searchStringBstack_Session.append("        if (capabilities.getCapability(\"moz:debuggerAddress\") != null && browserstackDesiredCapabilities.getCapability(\"browser\") != null){ \n");
    					searchStringBstack_Session.append("            String browserName = java.lang.String.valueOf(browserstackDesiredCapabilities.getCapability(\"browser\")); \n");
						searchStringBstack_Session.append("            if (!browserName.equalsIgnoreCase(\"firefox\")){ \n newDesiredCapabilities.setCapability(\"moz:debuggerAddress\", null); } \n");
						searchStringBstack_Session.append("        } \n");
						searchStringBstack_Session.append("    } catch (java.lang.Exception e) {} \n");

    					searchStringBstack_Session.append("    capabilities = newDesiredCapabilities.merge(browserstackDesiredCapabilities);\n");
    				}
    				
    				
    				buildCapsCode = searchStringBstack_Session.toString();
                }
    			
    			// the session constructor: executor, desired and required capabilities before Selenium 3.3.0; executor and capabilities since
    			String sessionConstructorDescriptor = UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.3.0")
    					? "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V"
    					: "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V";
    			// Only the constructor with exactly the chosen descriptor is changed; every other
    			// constructor keeps its body.
    			for (CtConstructor constructor : constructors) {
                	String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                	if (constructorDescriptor.equalsIgnoreCase(sessionConstructorDescriptor)) {
                		if (getBrowserStackConfig().shouldPatch()) {
                			String executorSetupCode = buildExecutorSetupCode();
                			// Each insertBefore prepends, so buildCapsCode, inserted second, runs
                			// first and the executor swap follows it; both run before the original
                			// constructor body.
                			constructor.insertBefore(executorSetupCode); // Set executor
                			constructor.insertBefore(buildCapsCode);
                		}

                		// Added whatever shouldPatch says, and with insertAfter, so it runs only
                		// when the constructor returns normally. The quit, JUnit 4, JUnit 5 and
                		// static-driver patches read these per-thread entries.
                		StringBuilder registerDriver = new StringBuilder();
                		registerDriver.append("com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(Integer.valueOf((int) Thread.currentThread().getId()), this);");
                		registerDriver.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = new com.browserstack.config.TestNgCurrentRemoteWebdriver(this, Integer.valueOf((int) Thread.currentThread().getId()), this.getSessionId().toString(), null, null, null);");
                		registerDriver.append("com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()), testNgCurrentRemoteWebdriver);");
                		constructor.insertAfter(registerDriver.toString());
                	}
                }
    			
            } catch (Throwable e) {
            	logger.error(String.format("Could not intercept config capabilities- %s", e));
            }
    		
    		
    		for (final CtMethod method : methods) {
    			
    			// Both execute signatures are covered: (String, Map) and (CommandPayload). The
    			// catch handler is added only when patching is on.
    			if(getBrowserStackConfig().shouldPatch() && method.getName().equals("execute") && 
    					(
    					method.getMethodInfo().getDescriptor().equals("(Ljava/lang/String;Ljava/util/Map;)Lorg/openqa/selenium/remote/Response;") || 
    					method.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;"))) {
    				try {
    					CtClass throwable = ClassPool.getDefault().get("java.lang.Throwable");
                        
                        StringBuilder insertCatch = new StringBuilder();
                        // The catch body rethrows $e unless it returns a retried response. On an
                        // SSL handshake cause, and only while getCertIssue() is false, it sets
                        // that flag, switches the hub URL to HTTP_HUB_URL and, for a new-session
                        // command, rebuilds the executor and runs execute again; the flag stops a
                        // second SSL failure from retrying again.
                        insertCatch.append("{ if ($e != null) {\n");
                        
                        insertCatch.append("    if ($e.getCause() != null && $e.getCause().toString().contains(\"javax.net.ssl.SSLHandshakeException\") && !com.browserstack.utils.UtilityMethods.getCertIssue()) {\n");
                        
                        insertCatch.append("        System.out.println(\"Got SSL Handshake Error, falling back to HTTP Hub URL : \" + $e.toString());\n");
                        insertCatch.append("        com.browserstack.utils.UtilityMethods.setCertIssue(true);\n");
                        insertCatch.append("        com.browserstack.utils.UtilityMethods.setHubUrl(\"" + Constants.HTTP_HUB_URL + "\");\n");
                        
                        StringBuilder retry = new StringBuilder();
                        String seleniumVersion = this.browserStackConfig.getSeleniumVersion();
                        // The retry text is picked by Selenium version, not by which execute
                        // overload is being patched. The older form compares $1 to NEW_SESSION and
                        // calls execute($1, $2); the newer form wraps $1 in a Command to read its
                        // name and calls execute($1).
                        if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.141.59")) {
                        	retry.append("if ($1.equals(org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                            retry.append(buildExecutorSetupCode());
                            retry.append("    org.openqa.selenium.remote.Response retryResponse = execute($1, $2);\n");
                            retry.append("    return retryResponse;\n }");
                        } else {
                        	retry.append("org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                        	retry.append("if (newCommand != null && java.util.Objects.equals(newCommand.getName(), org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                            // The rebuilt executor reads getHubUrl() at run time, so it uses the
                            // HTTP URL set just above.
                            retry.append(buildExecutorSetupCode());
                            
                            retry.append("    org.openqa.selenium.remote.Response retryResponse = execute($1);\n");
                            retry.append("    return retryResponse;\n }");
                        
                        }
                        
                        
                        insertCatch.append(retry.toString());
                        insertCatch.append("    } else {\n");
                        insertCatch.append("        String err = $e.toString();\n");
                        // Errors other than the SSL case are passed to checkNudgeLocalError; for a
                        // get command with a url parameter, nudgeLocalNotSetError then receives
                        // that url with true.
                        insertCatch.append("        if (com.browserstack.utils.UtilityMethods.checkNudgeLocalError(err)) {\n");
                        if (method.getMethodInfo().getDescriptor().equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                        	insertCatch.append("            if ($1.getName() == \"get\" && $1.getParameters().get(\"url\") != null) {\n");                        	
                            insertCatch.append("                com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($1.getParameters().get(\"url\").toString(), true);\n");
                            insertCatch.append("            }\n");
                        } else {
                        	insertCatch.append("            if($1 == \"get\" && $2.get(\"url\") != null) {\n");
                            insertCatch.append("                com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($2.get(\"url\").toString(), true);\n");
                            insertCatch.append("            }\n");
                        }
                        insertCatch.append("        }\n");
                        insertCatch.append("    }\n");
                        insertCatch.append("}\n");
                        insertCatch.append("throw $e; }");
                        
                        // addCatch wraps the whole method body, and catching Throwable means
                        // errors are seen and rethrown as well as exceptions.
                        method.addCatch(insertCatch.toString(), throwable);
    				} catch (Throwable e) {
    					logger.error(String.format("Session Retry Failed on SSL Error | nudgeLocal response Error - %s", e));	
    				}
    			}
    			
  
    			
    			try {
    				
    				// A LocalFileDetector set before startSession makes file paths typed through
    				// sendKeys upload from the local machine to the remote session.
    				if (getBrowserStackConfig().shouldPatch() && method.getName().equalsIgnoreCase("startSession")) {
    					
    					method.insertBefore("fileDetector = new org.openqa.selenium.remote.LocalFileDetector();\n");
    				}
    				
    				// Only when the local tunnel is off does each get(String) first report its url
    				// to nudgeLocalNotSetError with false, inside a try, so an exception there
    				// does not stop navigation.
    				if (getBrowserStackConfig().shouldPatch() && Objects.equals(method.getName(),"get") && Objects.equals(method.getMethodInfo().getDescriptor() , "(Ljava/lang/String;)V") && !getBrowserStackConfig().getBrowserstackLocal()) {
        					StringBuilder insertWebdriverGet = new StringBuilder();
    						insertWebdriverGet.append("try { \n");
    						insertWebdriverGet.append("    com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError(url, false);\n");
    						insertWebdriverGet.append("} catch (Exception e) {}\n");
    						method.insertBefore(insertWebdriverGet.toString());
        			}
    				
				} catch (Throwable t){
					logger.error(String.format("Could not patch %s - %s", method.getName(), t));
				}
    			
    			try {
    				// Two insertBefore calls: the TestOps block, inserted second, runs before the
    				// status update. Both look up this thread's wrapper and do nothing when none
    				// is registered.
    				if (method.getName().equalsIgnoreCase("quit")) {
    					
    					if (getBrowserStackConfig().shouldPatch()) {
    						StringBuilder writeTestNgResult = new StringBuilder();
    						writeTestNgResult.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
    						writeTestNgResult.append("if (testNgCurrentRemoteWebdriver != null) {\n");
    						writeTestNgResult.append("    testNgCurrentRemoteWebdriver.updateStatus();\n");
    						writeTestNgResult.append("}\n");
    						
    						method.insertBefore(writeTestNgResult.toString());
                    	}
    					
    					if (getBrowserStackConfig().isTestOpsSession()) {
    						StringBuilder sendPlatformDetails = new StringBuilder();
    						sendPlatformDetails.append("com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriverTestOps =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
    						sendPlatformDetails.append("if (testNgCurrentRemoteWebdriverTestOps != null) {\n");
    						sendPlatformDetails.append("    com.browserstack.utils.ObservabilityUtilityMethods.sendPlatformDetails(testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver());\n");
    						sendPlatformDetails.append("}\n");
    						
    						method.insertBefore(sendPlatformDetails.toString());
    					}
    					
					}
    				
    				// Fixed at transform time by the OBSERVABILITY_ALLOW_SCREENSHOTS system
    				// property being exactly true. The inserted code sends its own SCREENSHOT
    				// command and passes base64 text on, encoding a byte[] result first; the
    				// original getScreenshotAs body still runs afterwards.
    				if (getBrowserStackConfig().isTestOpsSession() && method.getName().equalsIgnoreCase("getScreenshotAs") && System.getProperty("OBSERVABILITY_ALLOW_SCREENSHOTS") != null && System.getProperty("OBSERVABILITY_ALLOW_SCREENSHOTS").equals("true")) {
    					StringBuilder getScreenshot = new StringBuilder();
    					getScreenshot.append("try {\n");
    					getScreenshot.append("  org.openqa.selenium.remote.Response response_testops = execute(org.openqa.selenium.remote.DriverCommand.SCREENSHOT);\n");
    					getScreenshot.append("  Object result_testops = response_testops.getValue();\n");
    					getScreenshot.append("  if (result_testops instanceof String) {\n");
    					getScreenshot.append("    String base64EncodedPng_testops = (String) result_testops;\n");
    					getScreenshot.append("    com.browserstack.utils.ObservabilityUtilityMethods.processScreenshot(base64EncodedPng_testops);\n");
    					getScreenshot.append("  } else if (result_testops instanceof byte[]) {\n");
    					getScreenshot.append("    com.browserstack.utils.ObservabilityUtilityMethods.processScreenshot(new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));\n");
    					getScreenshot.append("  } else {\n");
    					getScreenshot.append("  }\n");
    					getScreenshot.append("} catch(Throwable e){}\n");
    					
    					method.insertBefore(getScreenshot.toString());
    				}
    				
    			} catch (Throwable t) {
    				logger.error(String.format("Could not patch %s - %s", method.getName(), t));
    			}
    		}
    	}	
    }
    
    /**
     * Points Selenium's CDP endpoint discovery at the se:cdp capability. getReportedUri stores
     * that URI before its body runs, and every method whose name contains getCdpEndPoint returns
     * the stored URI, or an empty Optional when none is stored or reading it throws.
     * getReportedUri must therefore have seen se:cdp before an endpoint comes back.
     */
    private static void patchCdpEndpoint(String className, CtMethod[] methods) throws CannotCompileException {
    	if (className.equalsIgnoreCase("org/openqa/selenium/devtools/CdpEndpointFinder")) {
	    	for (final CtMethod method : methods) {
	    		
	    		
    			if (method.getName().contains("getCdpEndPoint")) {
	    			
    				StringBuilder getCdpEndpoint = new StringBuilder();
    				getCdpEndpoint.append("{ \n");
    				getCdpEndpoint.append("try { \n");
    				getCdpEndpoint.append("    if (com.browserstack.utils.UtilityMethods.getCdpEndpoint() != null) { \n");
    				getCdpEndpoint.append("        java.net.URI reportedUri = com.browserstack.utils.UtilityMethods.getCdpEndpoint();\n");
    				getCdpEndpoint.append("        return java.util.Optional.of(reportedUri);\n");
    				getCdpEndpoint.append("    } else {\n");
    				getCdpEndpoint.append("        return java.util.Optional.empty(); }\n");
    				getCdpEndpoint.append("} catch(java.lang.Exception e) {\n");
    				getCdpEndpoint.append("    return java.util.Optional.empty(); } }\n");
	    		
    				// setBody discards the original body completely, unlike the insertBefore used
    				// for getReportedUri, which keeps it.
    				method.setBody(getCdpEndpoint.toString());
	    		}
    			
    			
    			if (method.getMethodInfo().getName().equalsIgnoreCase("getReportedUri")) {
    				StringBuilder getReportedUri = new StringBuilder();
    				getReportedUri.append("if (caps.getCapability(\"se:cdp\") != null) { \n");
    				getReportedUri.append("    com.browserstack.utils.UtilityMethods.setCdpEndpoint(new java.net.URI(String.valueOf(caps.getCapability(\"se:cdp\"))));");
    				getReportedUri.append("}\n");
    				method.insertBefore(getReportedUri.toString());
    			}
	    	}
    	}
    	
    }
    
    /**
     * For AppiumDriver constructors that take Capabilities, calls the superclass constructor with
     * an AppiumCommandExecutor built with a null URL and the caller's capabilities, then returns,
     * so the rest of the constructor body is skipped.
     */
    private void patchAppiumDriverConstructors(String className, CtConstructor[] constructors) throws CannotCompileException {
    	if (className.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
            for (CtConstructor constructor : constructors) {
                String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                if (!constructorDescriptor.contains("Lorg/openqa/selenium/Capabilities;")) {
                    continue; // no capabilities to hand on, e.g. attaching to an existing session
                }
                // When isComparableVersionSmall(appiumVersion, "7.6.0") holds, the capabilities
                // parameter is written as desiredCapabilities, except in the (HttpCommandExecutor,
                // Capabilities) constructor, which, like newer versions, uses capabilities.
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getAppiumVersion(), "7.6.0") && !constructorDescriptor.equalsIgnoreCase("(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                    constructor.insertBefore("return super(new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, (java.net.URL) null), desiredCapabilities);");
                } else {
                    constructor.insertBefore("return super(new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, (java.net.URL) null), capabilities);");
                }
            }
        }
    }
    
    /**
     * Sends Playwright to the hub. launch is short-circuited to connect with the hub URL plus
     * URL-encoded caps, and connect has its wsEndpoint replaced by that same URL. On the context
     * class, newPage records the page per thread and close updates that page's status.
     */
    private void patchPlaywright(String className, CtMethod[] methods) throws CannotCompileException {
    	if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserTypeImpl")) {
    		
    		for (final CtMethod method : methods) {
    			
    			if(method.getName().equalsIgnoreCase("launch")) {
    				try {
    					
    					
    					JSONObject playwrightCaps = getPlaywrightCaps();
    					
    					// URLEncoder makes the JSON query-safe and the result is appended right
    					// after PLAYWRIGHT_HUB_URL; for example, {"os":"x"} becomes
    					// %7B%22os%22%3A%22x%22%7D.
    					String playwrightCapsString = URLEncoder.encode(playwrightCaps.toString(), "utf-8");
    					
    					StringBuilder addPlaywrightLaunch = new StringBuilder();
    					String url = Constants.PLAYWRIGHT_HUB_URL + playwrightCapsString;
    					// The caps are computed when the class is transformed, so later config or
    					// platformIndex changes are not seen. The call goes through a connect
    					// method, which the branch below also patches to the same endpoint.
    					addPlaywrightLaunch.append(String.format("return (com.microsoft.playwright.impl.BrowserImpl) connect(\"%s\", null);\n",url));
    				
    					method.insertBefore(addPlaywrightLaunch.toString());
    					
    				} catch (Throwable e) {
    					logger.error(e.getLocalizedMessage());
    					e.printStackTrace();
    				} 
    				

    			} else if (method.getName().equalsIgnoreCase("connect")) {
    				try {
    					
    					JSONObject playwrightCaps = getPlaywrightCaps();
    					
    					String playwrightCapsString = URLEncoder.encode(playwrightCaps.toString(), "utf-8");
    					StringBuilder addPlaywrightConnect = new StringBuilder();
    					String url = Constants.PLAYWRIGHT_HUB_URL + playwrightCapsString;
    					addPlaywrightConnect.append(String.format("wsEndpoint = \"%s\";\n",url));
    			
    					method.insertBefore(addPlaywrightConnect.toString());      			
    				} catch (Throwable e) {
    					logger.error(e.getLocalizedMessage());
    					e.printStackTrace();
    				}
    			}
    		}
    		
    		
    	} else if (className.equalsIgnoreCase("com/microsoft/playwright/impl/BrowserContextImpl")) {
    		
    		for (final CtMethod method : methods) {
	    		// newPage is replaced outright: it calls newPageImpl, records the page for the
	    		// current thread and returns it, so the original body never runs.
	    		if(method.getName().equalsIgnoreCase("newPage")) {
	    		
	    			StringBuilder newPageCode = new StringBuilder();
	    			newPageCode.append("com.microsoft.playwright.impl.PageImpl holdNewPage = (com.microsoft.playwright.impl.PageImpl) newPageImpl();\n");
	    			newPageCode.append("com.browserstack.config.PlaywrightCurrentPage pwCurrPage = new com.browserstack.config.PlaywrightCurrentPage(holdNewPage, Integer.valueOf((int) Thread.currentThread().getId()), null, null, null, null);");
	    			newPageCode.append("com.browserstack.utils.BrowserStackDriverMap.addToPlaywrightPageMap(Integer.valueOf((int) Thread.currentThread().getId()), pwCurrPage);");
	    			newPageCode.append("return holdNewPage;");
	
	    			method.insertBefore(newPageCode.toString());
	    		}
	    		
	    		
	    		// On context close, the page recorded for this thread gets updateStatus. Lookups
	    		// are keyed by thread id, so a page opened on another thread is not found.
	    		if (method.getName().equalsIgnoreCase("close")) {
	    			StringBuilder write = new StringBuilder();
	    			write.append("try {\n");
	    			write.append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.BrowserStackDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
	    			write.append("  if (pwPage != null) {\n");
	    			write.append("    pwPage.updateStatus();\n");
	    			write.append("  }\n");
	    			write.append("} catch (java.lang.Exception e) {}\n");
	
	    			method.insertBefore(write.toString());
	    		}
    		}
    	}
    }
    
    /**
     * Short-circuits InternetExplorerDriver constructors to the superclass with the given options
     * or capabilities, skipping the rest of their bodies. The first matching rule wins: options
     * constructors are checked before Capabilities ones, and when the 3.5.3 check holds, the
     * options are converted with toCapabilities().
     */
    private void patchInternetExplorerConstructors(String className, CtConstructor[] constructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("org/openqa/selenium/ie/InternetExplorerDriver")) {
            for (CtConstructor constructor : constructors) {
                String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.5.3") && constructorDescriptor.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    constructor.insertBefore("return super(options.toCapabilities());");
                } else if (constructorDescriptor.contains("org/openqa/selenium/ie/InternetExplorerOptions")) {
                    constructor.insertBefore("return super(options);");
                } else if (constructorDescriptor.contains("org/openqa/selenium/Capabilities")) {
                    constructor.insertBefore("return super(capabilities);");
                }
            }
        }
    }
    
    /**
     * Short-circuits SafariDriver constructors that take SafariOptions. When the 3.6.0 check
     * holds, the superclass gets an executor built with a null URL and the options as
     * capabilities; otherwise the superclass constructor receives the options parameter itself.
     */
    private void patchSafariDriver(String className, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException {
    	if (className.equalsIgnoreCase("org/openqa/selenium/safari/SafariDriver")) {
            for (CtConstructor constructor : constructors) {
                String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.6.0")) {
                    if (constructorDescriptor.contains("org/openqa/selenium/safari/SafariOptions")) {
                        constructor.insertBefore("return super(new org.openqa.selenium.remote.HttpCommandExecutor(null), safariOptions.toCapabilities());");
                    }
                }
                else {
                    if (constructorDescriptor.contains("org/openqa/selenium/safari/SafariOptions")) {
                        // the options parameter is not named alike in every constructor: take it by position
                        int position = Arrays.asList(Descriptor.toString(constructorDescriptor).replaceAll("[()]", "").split(",")).indexOf("org.openqa.selenium.safari.SafariOptions") + 1;
                        // For a single-parameter constructor the readable descriptor is
                        // (org.openqa.selenium.safari.SafariOptions), which gives index 0 and so
                        // $1; a type name that is not found gives -1 and so $0.
                        constructor.insertBefore("return super($" + position + ");");
                    }
                }
                
            }
            for (CtMethod method : methods) {
                // When isComparableVersionSmall(seleniumVersion, "2.53.1") holds, startClient and
                // stopClient return immediately and do nothing.
                if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "2.53.1")) {
                    if (method.getName().equalsIgnoreCase("startClient") || method.getName().equalsIgnoreCase("stopClient")) {
                        method.insertBefore("return;");
                    }
                }
            }
        }

    }

     /**
      * Hooks Cucumber's event bus, hooks and runtime so that step starts and finishes, scenario
      * results and, for observability sessions, case and feature events reach the helper
      * listeners. The class name, and for the oldest bus also the cucumber-core jar version on the
      * class path, selects one of five targets.
      */
     private void patchCucumber(String className, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException {

         String cucumberJarPath = JavaProperties.getClassPath();
         // Observability listeners are emitted only for a TestOps session that is also a supported
         // TestNG-Cucumber session. The flag is computed on every call, so each class sees the
         // config as it stood when that class loaded.
         Boolean patchObsListeners = browserStackConfig.isTestOpsSession() && browserStackConfig.isOBSSupportedTestNGCucumberSession();
         // The old cucumber.runner bus is patched only when the class path is known and
         // getJarVersion for cucumber-core is small against 4.8.1 by isComparableVersionSmall;
         // otherwise that class falls through to the name checks below, none of which match it.
         if(( cucumberJarPath != null) &&
                UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(cucumberJarPath,"cucumber-core"),"4.8.1") &&
                className.equalsIgnoreCase("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")){

             for (final CtMethod ctmethod : methods) {
                 if (ctmethod.getName().equalsIgnoreCase("send")) {
                     StringBuilder insertTestStepStartedListener = new StringBuilder();
                     insertTestStepStartedListener.append("try {");
                     insertTestStepStartedListener.append( "if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                     insertTestStepStartedListener.append( "cucumber.api.event.TestStepStarted testStepEvent = (cucumber.api.event.TestStepStarted) event;\n");
                     insertTestStepStartedListener.append( "String sessionName = testStepEvent.getTestCase().getName();\n");
                     insertTestStepStartedListener.append( "com.browserstack.utils.UtilityMethods.testStepStartedListener(sessionName);\n");
                     insertTestStepStartedListener.append( " }\n");
                     insertTestStepStartedListener.append( "} catch (Exception e) {}");
                     // Inserted before send, so the listener sees each event before the bus
                     // dispatches it, and the empty catch keeps a listener exception from stopping
                     // the event.
                     ctmethod.insertBefore(insertTestStepStartedListener.toString());
                 }
             }
         } else if(className.equalsIgnoreCase("io/cucumber/core/runtime/ThreadLocalRunnerSupplier$LocalEventBus")){

             for (final CtMethod ctmethod : methods) {
                 if (ctmethod.getName().equalsIgnoreCase("send")) {
                     StringBuilder insertTestStepStartedListener = new StringBuilder();
                     insertTestStepStartedListener.append("try {");
                     // New io.cucumber bus: TestStepStarted and TestStepFinished always reach
                     // UtilityMethods. The case-start, case-finish and observability step handlers
                     // are written into the source only when patchObsListeners was true at
                     // transform time.
                     insertTestStepStartedListener.append( "if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                     insertTestStepStartedListener.append( "io.cucumber.plugin.event.TestStepStarted testStepEvent = (io.cucumber.plugin.event.TestStepStarted) event;\n");
                     insertTestStepStartedListener.append( "String sessionName = testStepEvent.getTestCase().getName();\n");
                     insertTestStepStartedListener.append( "com.browserstack.utils.UtilityMethods.testStepStartedListener(sessionName);\n");
                     if (patchObsListeners) {
                         insertTestStepStartedListener.append( "com.browserstack.cucumberListeners.TestCaseListener.stepStartedHandler(testStepEvent);\n");
                     }

                     insertTestStepStartedListener.append( " } else if (event instanceof io.cucumber.plugin.event.TestStepFinished){ \n");
                     insertTestStepStartedListener.append( "com.browserstack.utils.UtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished) event);\n");
                     insertTestStepStartedListener.append( "io.cucumber.plugin.event.TestStepFinished testStepEvent = (io.cucumber.plugin.event.TestStepFinished) event;\n");
                     if (patchObsListeners) {
                         insertTestStepStartedListener.append( "com.browserstack.cucumberListeners.TestCaseListener.stepFinishedHandler(testStepEvent);\n");
                     }
                     insertTestStepStartedListener.append( " } else if (event instanceof io.cucumber.plugin.event.TestCaseStarted){ \n");
                     insertTestStepStartedListener.append( "io.cucumber.plugin.event.TestCaseStarted testCaseEvent = (io.cucumber.plugin.event.TestCaseStarted) event;\n");
                     if (patchObsListeners) {
                         insertTestStepStartedListener.append( "com.browserstack.cucumberListeners.TestCaseListener.caseStartedHandler(testCaseEvent);\n");
                     }
                     insertTestStepStartedListener.append( " } else if (event instanceof io.cucumber.plugin.event.TestCaseFinished){ \n");
                     insertTestStepStartedListener.append( "io.cucumber.plugin.event.TestCaseFinished testCaseEvent = (io.cucumber.plugin.event.TestCaseFinished) event;\n");
                     if (patchObsListeners){
                         insertTestStepStartedListener.append( "com.browserstack.cucumberListeners.TestCaseListener.caseFinishedHandler(testCaseEvent);\n");
                     }
                     insertTestStepStartedListener.append( " }\n");
                     insertTestStepStartedListener.append( "} catch (Exception e) {}");
                     ctmethod.insertBefore(insertTestStepStartedListener.toString());
                 }
             }

         } else if(className.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")){
             for (final CtMethod ctmethod : methods) {
                 if (ctmethod.getName().equalsIgnoreCase("execute")) {
                     StringBuilder hookDefinition = new StringBuilder();
                     // For a hook annotated with the old @After annotation, the scenario name is
                     // passed to testStepStartedListener before the hook runs; hooks with other
                     // annotations are left alone.
                     hookDefinition.append("if (method.getDeclaredAnnotations() != null) {\n");
                     hookDefinition.append("for(int i= 0; i< method.getDeclaredAnnotations().length; i++){\n" +
                             "            if ((method.getDeclaredAnnotations()[i].annotationType() != null) && (method.getDeclaredAnnotations()[i].annotationType().equals(cucumber.api.java.After.class))) {\n" +
                             "                com.browserstack.utils.UtilityMethods.testStepStartedListener(scenario.getName());\n" +
                             "            }\n" +
                             "        }\n");
                     hookDefinition.append("}\n");
                     ctmethod.insertBefore(hookDefinition.toString());
                 }
             }
         }else if(className.equalsIgnoreCase("cucumber/runtime/Runtime")){
             for (final CtMethod ctmethod : methods) {
                 if (ctmethod.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
                     StringBuilder hookDefinition = new StringBuilder();
                     // Each step result's status and error message go to setScenarioStatus before
                     // the runtime records the step.
                     hookDefinition.append("com.browserstack.utils.UtilityMethods.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");");
                     ctmethod.insertBefore(hookDefinition.toString());
                 }
             }
         } else if(patchObsListeners  && className.equalsIgnoreCase("io/cucumber/plugin/event/TestSourceRead")) {
        for (final CtConstructor ctconstructor : constructors) {
            String constructorDescriptor = ctconstructor.getMethodInfo().getDescriptor();
            // Only the (Instant, URI, String) constructor, and with insertAfter, so
            // featureStartedHandler receives the event once the constructor body has run.
            if (constructorDescriptor.equalsIgnoreCase("(Ljava/time/Instant;Ljava/net/URI;Ljava/lang/String;)V")){
                StringBuilder insertFeatureListener = new StringBuilder();
                insertFeatureListener.append( "com.browserstack.cucumberListeners.TestCaseListener.featureStartedHandler(this);\n");
                ctconstructor.insertAfter(insertFeatureListener.toString());
            }
        }
    }

     }
    
    /**
     * isParallel returns true before its body runs, so every TestNG data provider runs in parallel
     * whatever its annotation says.
     */
    private static void patchTestNgDataProvider(String className, CtMethod[] methods) throws CannotCompileException {
    	if (className.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")) {
    		StringBuilder isParallelPatch = new StringBuilder();
			isParallelPatch.append("return true;\n");
			
			for (final CtMethod method : methods) {
				
				if (method.getName().equalsIgnoreCase("isParallel")) {
					method.insertBefore(isParallelPatch.toString());
				}
			}
    	}
    }
    
    private static void patchCucumberPluginOption(String className, CtConstructor[] constructors) throws CannotCompileException {
    	if (className.equalsIgnoreCase("io/cucumber/core/options/PluginOption")) {
    		for (final CtConstructor ctConstructor: constructors) {
    			String constructorDescriptor = ctConstructor.getMethodInfo().getDescriptor();
    			if (constructorDescriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) {
    				// The argument parameter is replaced before the constructor body uses it, so
    				// the plugin receives the value returned by updateReporterFile.
    				ctConstructor.insertBefore("argument = com.browserstack.utils.UtilityMethods.updateReporterFile(pluginClass, argument);\n");
    			}
    		}
    	}
    }
    
    private void patchParallelExecutionConfig(String className, CtConstructor[] constructors) throws CannotCompileException {
    	if (className.equalsIgnoreCase("org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")){
            for (final CtConstructor ctConstructor : constructors) {
                StringBuilder setParallelExecutionConfigurationPatch = new StringBuilder();
                String constructorDescriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Only the (IIIII)V constructor, and only when getPropertyfromEnvOrSystem returns
                // a platformIndex and more than one parallel is configured. The inserted code
                // assigns maxPoolSize from the parallel count and minimumRunnable as 0 at the
                // start of the constructor.
                if (constructorDescriptor.equalsIgnoreCase("(IIIII)V") && platformIndex != null && browserStackConfig.getNumberOfParallels()!= null && browserStackConfig.getNumberOfParallels() > 1) {
                    setParallelExecutionConfigurationPatch.append("maxPoolSize = " + browserStackConfig.getNumberOfParallels().toString() + ";");
                    setParallelExecutionConfigurationPatch.append("minimumRunnable = 0;");
                    ctConstructor.insertBefore(setParallelExecutionConfigurationPatch.toString());
                }
            }
        }
    }
    
    private void patchSurefireBooter(String className, CtConstructor[] constructors) throws CannotCompileException {
        if (className.equalsIgnoreCase("org/apache/maven/surefire/booter/BooterDeserializer")){
            for (final CtConstructor ctConstructor : constructors) {
                StringBuilder setSurefireBooterPatch = new StringBuilder();
                String constructorDescriptor = ctConstructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Same preconditions as the JUnit Platform patch. insertAfter runs once the
                // provider properties have been read from the stream, then overwrites them:
                // perCoreThreadCount becomes false, and parallel becomes methods for cucumber
                // frameworks or classes otherwise, with the matching thread count; for example, 4
                // parallels gives threadcountclasses 4.
                if (constructorDescriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V") && platformIndex!= null && browserStackConfig.getNumberOfParallels() != null && browserStackConfig.getNumberOfParallels() > 1) {
                    setSurefireBooterPatch.append("properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(false));\n");
					if (browserStackConfig.getFramework().contains("cucumber")) {
                        setSurefireBooterPatch.append("properties.getProperties().put(\"parallel\", \"methods\");\n");
                        setSurefireBooterPatch.append("properties.getProperties().put(\"threadcountmethods\", Integer.toString("+browserStackConfig.getNumberOfParallels()+"));\n");

                    } else {
                        setSurefireBooterPatch.append("properties.getProperties().put(\"parallel\", \"classes\");\n");
                        setSurefireBooterPatch.append("properties.getProperties().put(\"threadcountclasses\", Integer.toString("+browserStackConfig.getNumberOfParallels()+"));\n");
                    }
                    ctConstructor.insertAfter(setSurefireBooterPatch.toString());
                }
            }
        }
    }

    /**
     * Tracks JUnit 5 outcomes on the per-thread WebDriver wrapper and Playwright page. Before
     * invokeTestMethod it names the session after the test and clears the test status. The
     * insertAfter block runs only when invokeTestMethod returns normally, and treats a status that
     * is still null as passed. invokeTestExecutionExceptionHandlers records the failure that this
     * check sees.
     */
    private void patchJUnit5Methods(String className, CtMethod[] methods) throws CannotCompileException {
    	
    	if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")){
            for (final CtMethod ctMethod : methods) {
                if(ctMethod.getName().equals("invokeTestMethod")){

                	StringBuilder write = new StringBuilder();   		
        			write.append("try {\n");
        			write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
        			// Session names are Class-method for WebDriver and Class - method, with
        			// spaces, for Playwright.
        			write.append("      String sessionName = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n");
        			write.append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n");
        			// Clearing the status makes the after block count this test as passed unless a
        			// failure is recorded meanwhile.
        			write.append("      testNgCurrentRemoteWebdriver.setTestStatus(null);");
        			write.append("} catch (java.lang.Exception e) {} \n ");
        			
        			// get playwright status
        			write.append("try {\n");
        	        write.append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.BrowserStackDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        	        write.append("  if (pwPage != null) {\n");
        	        write.append("    String sessionName = getTestMethod().getDeclaringClass().getName() + \" - \" + getTestMethod().getName();\n");
        	        write.append("    pwPage.updateSessionName(sessionName);\n");
        	        write.append("  }\n");
        	        write.append("} catch (java.lang.Exception e) {}\n");

        			ctMethod.insertBefore(write.toString());
                    
                	StringBuilder writeAfter = new StringBuilder();
                	
                	writeAfter.append("try {\n");
                	writeAfter.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			writeAfter.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
        			writeAfter.append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {");
                	writeAfter.append("          String data = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n");
                	writeAfter.append("           com.browserstack.utils.UtilityMethods.setScenarioStatus(\"passed\", \"\", data);\n");
        			writeAfter.append("      }\n");
                	// A session status already set, for example failed by an earlier test on the
                	// same driver, is kept; only a null status becomes passed.
                	writeAfter.append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n");
    				writeAfter.append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n");
                	writeAfter.append("      }\n");
                	writeAfter.append("   }\n");
                	writeAfter.append("} catch (java.lang.Exception e) {} \n ");
                	
                	// get playwright session status
                	writeAfter.append("try {\n");
                    writeAfter.append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.BrowserStackDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                    writeAfter.append("  if (pwPage != null) {\n");
                    writeAfter.append("    if (pwPage.getSessionStatus() == null) {\n");
                    writeAfter.append("      pwPage.setSessionStatus(\"passed\");\n");
                    writeAfter.append("    }\n");
                    writeAfter.append("  }\n");
                    writeAfter.append("} catch (java.lang.Exception e) {}\n");
        			
                    ctMethod.insertAfter(writeAfter.toString());
                    
                }
                // Only the (ExtensionRegistry, ExtensionContext, Throwable) overload is patched;
                // other overloads are left alone.
                if(ctMethod.getName().equals("invokeTestExecutionExceptionHandlers")) {
                	String methodDescriptor = ctMethod.getMethodInfo().getDescriptor();
                	if (methodDescriptor.equals("(Lorg/junit/jupiter/engine/extension/ExtensionRegistry;Lorg/junit/jupiter/api/extension/ExtensionContext;Ljava/lang/Throwable;)V")) {
                		StringBuilder write = new StringBuilder();
                		write.append("try {\n");
            			write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
            			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
                		write.append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
                		// When isComparableVersionSmall(junit5Version, "5.4.2") holds, the
                		// throwable parameter is written as ex, otherwise as throwable; the same
                		// choice is repeated for the Playwright block.
                		if (UtilityMethods.isComparableVersionSmall(getBrowserStackConfig().getJunit5Version(), "5.4.2")) {
                			write.append("      String throwableMessage = ex.getMessage();\n");
                		} else {
                			write.append("      String throwableMessage = throwable.getMessage();\n");
                		}
                		// Marks the scenario failed with the message and sets the wrapper's test
                		// status, which the after block of invokeTestMethod then finds non-null.
                		write.append("      com.browserstack.utils.UtilityMethods.setScenarioStatus(\"failed\", throwableMessage, \"\");\n");
                		write.append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");");
                		write.append("  }\n");
                		write.append("} catch (java.lang.Exception e) {} \n ");
                		
                		write.append("try {\n");
                		write.append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.BrowserStackDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                		write.append("  if (pwPage != null) {\n");
                		if (UtilityMethods.isComparableVersionSmall(getBrowserStackConfig().getJunit5Version(), "5.4.2")) {
                			write.append("    String throwableMessage = ex.getMessage();\n");
                		} else {
                			write.append("    String throwableMessage = throwable.getMessage();\n");
                		}
                		// Playwright pages get the failure as their session status, plus the
                		// message added to the session's error messages.
                		write.append("    pwPage.setSessionStatus(\"failed\");\n");
                		write.append("    pwPage.addSessionErrorMessage(throwableMessage);\n");
                		write.append("  }\n");
                		write.append("} catch (java.lang.Exception e) {}\n");
                		
                		
                    	ctMethod.insertBefore(write.toString());
                    	
                	}
                	
                	
                }
            }
        }
    	
    }
    
    /**
     * JUnit 4 counterparts. InvokeMethod.evaluate names the session after the test.
     * EachTestNotifier clears the test status on start and records failures on addFailure. On
     * finish it annotates a pass when nothing failed and defaults the session status to passed.
     */
    private void patchJUnit4Methods(String className, CtMethod[] methods) throws CannotCompileException {
    	
    	if (className.equalsIgnoreCase( "org/junit/internal/runners/statements/InvokeMethod")){
    		
    		for (final CtMethod ctmethod : methods) {
                
    			if (ctmethod.getName().equalsIgnoreCase("evaluate")) {
    				
    				StringBuilder write = new StringBuilder();
    				write.append("try {\n");
        			write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
        			// When isComparableVersionSmall(junit4Version, "4.11") holds, the test method
        			// field is fTestMethod, reached through getMethod(); otherwise it is
        			// testMethod.
        			if (UtilityMethods.isComparableVersionSmall(getBrowserStackConfig().getJunit4Version(), "4.11")) {
        				write.append("String sessionName = fTestMethod.getMethod().getDeclaringClass().getName() + \"-\" + fTestMethod.getName();\n");
        			} else {
        				write.append("String sessionName = testMethod.getDeclaringClass().getName() + \"-\" + testMethod.getName();\n");
        			}
        			write.append("testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n");
        			write.append("} catch (java.lang.Exception e) {} \n ");
        			
        			ctmethod.insertBefore(write.toString());
        			
    			}
    			
    		}
    	}
    	
    	if (className.equalsIgnoreCase("org/junit/internal/runners/model/EachTestNotifier")){
    		
    		for (final CtMethod ctmethod : methods) {
                
    			if (ctmethod.getName().equalsIgnoreCase("addFailure")) {
    				StringBuilder write = new StringBuilder();
    				
    				write.append("try {\n");
    				write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
    				write.append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
    				// targetException is addFailure's parameter. An error annotation is sent only
    				// while the driver still has a session id, but the error message and both
    				// failed statuses are set either way.
    				write.append("      String data = \"Failed - \" + targetException.getMessage();\n");
    				write.append("      if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.UtilityMethods.annotateTest(data, \"error\", remoteWebDriver);\n");
    				write.append("      testNgCurrentRemoteWebdriver.addSessionErrorMessage(targetException.getMessage());");
    				write.append("      testNgCurrentRemoteWebdriver.setSessionStatus(\"failed\");");
    				write.append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");");
    				write.append("  }\n");
    				write.append("} catch (java.lang.Exception e) {} \n ");
    				
    				ctmethod.insertBefore(write.toString());
    				
    			}
    			
    			if (ctmethod.getName().equalsIgnoreCase("fireTestStarted")) {
    				StringBuilder write = new StringBuilder();
    				
    				write.append("try {\n");
    				write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
    				write.append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
    				write.append("      if (remoteWebDriver.getSessionId() != null) {\n");
    				// Clears only the test status, and only while a session id exists, so a
    				// failure from a previous test on this thread's driver does not count for the
    				// next one.
    				write.append("          testNgCurrentRemoteWebdriver.setTestStatus(null);");
    				write.append("  }\n}\n");
    				write.append("} catch (java.lang.Exception e) {} \n ");
    				
    				ctmethod.insertBefore(write.toString());
    				
    			}
    			
    			if (ctmethod.getName().equalsIgnoreCase("fireTestFinished")) {
    				StringBuilder write = new StringBuilder();
    				
    				write.append("try {\n");
    				write.append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n");
        			write.append("  if (testNgCurrentRemoteWebdriver != null) {\n");
    				write.append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
        			// The description field is fDescription when the 4.11 check holds, and
        			// description otherwise.
        			if (UtilityMethods.isComparableVersionSmall(getBrowserStackConfig().getJunit4Version(), "4.11")) {
        				write.append("          String data = fDescription.getDisplayName() + \" - Passed\";\n");
        			} else {
        				write.append("          String data = description.getDisplayName() + \" - Passed\";\n");
        			}
        			write.append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {");
        			write.append("          if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.UtilityMethods.annotateTest(data, \"info\", remoteWebDriver);\n");	
        			write.append("      }\n");
        			write.append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n");
    				write.append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n");
    				write.append("      }\n");
    				// With no session id left, the driver has already quit, so the session status
    				// is sent through markSessionStatusRestApi instead.
    				write.append("      if (remoteWebDriver.getSessionId() == null) {\n");
    				write.append("          com.browserstack.utils.UtilityMethods.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);\n");
    				write.append("  }\n}\n");
    				
    				write.append("} catch (java.lang.Exception e) {} \n ");
    				
    				ctmethod.insertBefore(write.toString());
    				
    			}
    			
    		}

    	}
    }
    
    /**
     * Makes Allure history ids distinct per thread by appending the thread name to the value, so
     * id h on thread pool-1-thread-2 becomes hpool-1-thread-2. It also tags each scheduled test
     * case with a BSPlatform parameter.
     */
    private static void patchAllureMethods(String className, CtMethod[] methods) throws CannotCompileException {
    	if (className.equalsIgnoreCase("io/qameta/allure/model/TestResult")) {
    		
    		for (final CtMethod ctmethod : methods) {
    			
    			if (ctmethod.getName().contains("setHistoryId")) {

    				StringBuilder addThreadIdToHistoryId = new StringBuilder();
    				addThreadIdToHistoryId.append("try { \n");
    				addThreadIdToHistoryId.append("        value = value + Thread.currentThread().getName();\n");
    				addThreadIdToHistoryId.append("} catch(java.lang.Exception e) {}\n");
    				
                    ctmethod.insertBefore(addThreadIdToHistoryId.toString());
    			
    			}
    		}
    	}
    	

    	if (className.equalsIgnoreCase("io/qameta/allure/AllureLifecycle")) {
    		
    		for (final CtMethod ctmethod : methods) {
                    
    			// the one overload every scheduling passes through, so the parameter is added once
    			if (ctmethod.getName().equals("scheduleTestCase") && ctmethod.getMethodInfo().getDescriptor().equals("(Lio/qameta/allure/model/TestResult;)V")) {
    				StringBuilder addBsPlatformToParams = new StringBuilder();
    				addBsPlatformToParams.append("try { \n");
        			// Copies the parameters into a new list and takes the platform string from the
        			// first parameter named platform, ignoring case. It appends BSPlatform and
        			// sets the list back last, so an exception at any earlier point leaves the
        			// result's parameters unchanged.
        			addBsPlatformToParams.append("    java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/ paramsList = new java.util.ArrayList/*<io.qameta.allure.model.Parameter>*/(result.getParameters());\n");
        			addBsPlatformToParams.append("    String platformString = \"\";\n");
        			addBsPlatformToParams.append("    for (int i = 0; i < paramsList.size(); i++) \n");
        			addBsPlatformToParams.append("    {\n");
        			addBsPlatformToParams.append("        io.qameta.allure.model.Parameter parameter = (io.qameta.allure.model.Parameter) paramsList.get(i);\n");
        			addBsPlatformToParams.append("        if(parameter.getName().equalsIgnoreCase(\"platform\")) {\n");
        			addBsPlatformToParams.append("            platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(parameter.getValue()); break; }\n");
        			addBsPlatformToParams.append("    }\n");
        			addBsPlatformToParams.append("    io.qameta.allure.model.Parameter envParam = new io.qameta.allure.model.Parameter();\n");
        			// An empty string, whether no platform parameter was found or its mapping came
        			// back empty, falls back to getPlatformStringFromConfig with an empty string.
        			addBsPlatformToParams.append("    if (platformString.isEmpty()) platformString = com.browserstack.utils.UtilityMethods.getPlatformStringFromConfig(\"\");\n");
        			addBsPlatformToParams.append("    envParam.setName(\"BSPlatform\");\n");
        			addBsPlatformToParams.append("    envParam.setValue(platformString);\n");
        			addBsPlatformToParams.append("    paramsList.add(envParam);\n");
        			addBsPlatformToParams.append("    result.setParameters(paramsList);\n");
        			addBsPlatformToParams.append("} catch(java.lang.Exception e) {}\n");
    				
                    ctmethod.insertBefore(addBsPlatformToParams.toString());
    			}
    			
    		}
    	}
    }
    
    /**
     * Returns source that reassigns the constructor's executor variable. With an Appium version
     * configured, an AppiumCommandExecutor is rebuilt against getHubUrl() and anything else
     * becomes an HttpCommandExecutor with a null URL. It is used both in the session constructor
     * and in the SSL retry inside execute.
     */
    private String buildExecutorSetupCode() {
    	
    	StringBuilder src = new StringBuilder();
    	if (browserStackConfig.getAppiumVersion() != null && !browserStackConfig.getAppiumVersion().isEmpty()) {
    		src.append("if (executor instanceof io.appium.java_client.remote.AppiumCommandExecutor) { \n");
    		src.append("    executor = new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl())); \n");
    		src.append("} else { \n");
    		src.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
    		src.append("} \n");
    	} else {
    		// Unless isComparableVersionSmall(seleniumVersion, "4.0.0-alpha-3") holds, the
    		// executor is built from a ClientConfig with the hub as base URL and a 15-minute read
    		// timeout; if that throws, it falls back to a null-URL executor.
    		if (!UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "4.0.0-alpha-3")){
    			src.append("try { \n");
    			src.append("    java.net.URL url = new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()); \n");
    			src.append("    org.openqa.selenium.remote.http.ClientConfig customConfig = org.openqa.selenium.remote.http.ClientConfig.defaultConfig().baseUrl(url).readTimeout(java.time.Duration.ofMinutes(15L)); \n");
    			src.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(customConfig); \n");
    			src.append("} catch (java.lang.Exception e) { \n");
        		src.append("    executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
        		src.append("} \n");
    		} else {
    			src.append("executor = new org.openqa.selenium.remote.HttpCommandExecutor(null); \n");
    		}
    		
    	}
    	
    	return src.toString();
    }
    
    /**
     * Appends source that declares a HashMap named cleanName plus optionsMap and fills it from the
     * config map, recursing for nested maps. It returns the builder's whole text: callers pass a
     * new builder, so they get just this map's code, while the recursive call shares the builder
     * and ignores the return value.
     */
    private String buildOptionsMapCode(String cleanName, Object value, StringBuilder searchStringBstack_Session) {
    	try {
    		
			searchStringBstack_Session.append("    java.util.HashMap/*<String,Object>*/ "+cleanName+"optionsMap = new java.util.HashMap/*<String,Object>*/();\n");
			((HashMap<String,Object>) value).forEach( (optionsKey,optionsValue) -> {
				// Integers, doubles or floats, and booleans are emitted as typed values, with
				// floats becoming Double; other scalars, including Long, become quoted strings.
				if (optionsValue instanceof Integer) {
		    		searchStringBstack_Session.append("       "+cleanName+"optionsMap.put(\""+optionsKey+"\", java.lang.Integer.valueOf("+optionsValue+")); \n");
		    	} else if ((optionsValue instanceof Double) || (optionsValue instanceof Float)) {
		    		searchStringBstack_Session.append("       "+cleanName+"optionsMap.put(\""+optionsKey+"\", java.lang.Double.valueOf("+optionsValue+")); \n");
		    	} else if (optionsValue instanceof ArrayList){
		    		
		    		// List entries are all added as strings, and the list variable is always named
		    		// optionsArray.
		    		searchStringBstack_Session.append("    java.util.ArrayList/*<String>*/ optionsArray = new java.util.ArrayList/*<String>*/();\n");
					((ArrayList<Object>)optionsValue).forEach( (val) -> {
						searchStringBstack_Session.append("       optionsArray.add(\""+ toJavaLiteral(val) + "\"); \n");
					});
	    			searchStringBstack_Session.append("       "+ cleanName+"optionsMap.put(\""+optionsKey+"\", optionsArray ); \n");
		    	} else if (optionsValue instanceof java.lang.Boolean) {
	    			searchStringBstack_Session.append("       "+cleanName+"optionsMap.put(\""+optionsKey+"\", java.lang.Boolean.valueOf("+optionsValue+")); \n");
	    		} else if (optionsValue instanceof HashMap) {
	    			// A nested map is declared before the outer put, so its variable exists when
	    			// referenced. For example, {prefs: {a: 1}} under cleanName x emits
	    			// prefsoptionsMap with a set to Integer.valueOf(1), then
	    			// xoptionsMap.put("prefs", prefsoptionsMap).
	    			String cleanKey = optionsKey.replaceAll("[^a-zA-Z0-9]", "");
	    			buildOptionsMapCode(cleanKey, optionsValue, searchStringBstack_Session);
	    			searchStringBstack_Session.append("       "+cleanName+"optionsMap.put(\""+optionsKey+"\", "+cleanKey+"optionsMap); \n");
		    	} else {
	    			searchStringBstack_Session.append("       "+cleanName+"optionsMap.put(\""+optionsKey+"\", \""+toJavaLiteral(optionsValue)+"\"); \n");
	    		}
				
				
			});
	    	
			
		} catch (Throwable e) {
			// On failure the text built so far is still returned and used by the caller.
			logger.error("Failed to process Options - %e ", e);
		}
    	
    	return searchStringBstack_Session.toString();
    }
    
    /** The running tunnel's identifier, else the one in the local options; null when neither has one. */
    private String getLocalIdentifier() {
    	if (LocalFactory.getInstance() != null && LocalFactory.getInstance().getLocalIdentifier() != null) {
    		return LocalFactory.getInstance().getLocalIdentifier();
    	}
    	return browserStackConfig.getBrowserStackLocalOptions() != null ? browserStackConfig.getBrowserStackLocalOptions().get("localIdentifier") : null;
    }

    /** The value as the text of a Java string literal in generated source: backslashes and quotes escaped. */
    private static String toJavaLiteral(Object value) {
    	// Backslashes are doubled before quotes are escaped; in the other order, the backslash
    	// added before each quote would itself be doubled. For example, a"b\c becomes a\"b\\c.
    	return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Names listed in APPIUM_ALLOWED_CAPS get the appium: vendor prefix that W3C extension
     * capabilities carry, so a listed name n becomes appium:n; all other names pass through
     * unchanged.
     */
    private static String toAppiumCapName(final String capName) {
		if (Arrays.asList(Constants.APPIUM_ALLOWED_CAPS).contains(capName)) {
			return String.format("appium:%s",capName);
		} else {
			return capName;
		}
	}

}
