/*
 * Decides from hosted options, the optimization level and the host platform whether ML profile
 * inference, call-count inference and feature extraction run in an image build, and drives them
 * through feature callbacks. After analysis it saves the java.util.logging properties, registers
 * the feature-extraction singleton, dumps call-graph features and infers call-count profiles.
 * Before compilation it loads a GNN or XGBoost model into ImageSingletons and puts the saved
 * logging properties back. Later callbacks release models and extraction resources, and all
 * failures go through one handler that aborts when assertions are on and may only warn otherwise.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import static com.oracle.svm.core.SubstrateOptions.optimizationLevel;
import static com.oracle.svm.core.util.UserError.guarantee;
import static com.oracle.svm.util.LogUtils.warning;
import static com.oracle.svm.util.ReflectionUtil.lookupClass;
import static com.oracle.svm.util.ReflectionUtil.lookupField;
import static com.oracle.svm.util.ReflectionUtil.lookupMethod;
import static java.lang.ModuleLayer.defineModulesWithOneLoader;
import static jdk.graal.compiler.core.common.GraalOptions.TrackNodeSourcePosition;
import static jdk.graal.compiler.debug.Assertions.assertionsEnabled;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.svm.core.BuildDirectoryProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateOptions.OptimizationLevel;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.cai.CAIOptions;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.logging.MLProfileLogger;
import com.oracle.svm.enterprise.hosted.ml.models.CallCountModelLoader;
import com.oracle.svm.enterprise.hosted.ml.models.GNNModelLoader;
import com.oracle.svm.enterprise.hosted.ml.models.InferenceModel;
import com.oracle.svm.enterprise.hosted.ml.models.XGBoostModelLoader;
import com.oracle.svm.enterprise.hosted.ml.phases.CallCountFeatureDumper;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.CallCountProfiles;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.util.ModuleSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.module.FindException;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;

@AutomaticallyRegisteredFeature
public class ProfileInferenceFeature implements InternalFeature {
    /**
     * Reflective handle on the static "manager" field of java.util.logging.LogManager; set in
     * afterAnalysis only when profile inference runs.
     */
    private Field logManagerField;
    /**
     * Reflective handle on the LogManager's "props" field, used to read the properties after
     * analysis and write them back before compilation.
     */
    private Field propsField;
    /**
     * The properties object held by the log manager right after analysis. beforeCompilation stores
     * this same reference back into the field after model loading, so any replacement of that
     * field made while the model loads is undone.
     */
    private Properties analysisLogProps;

    public static class Options {
        /**
         * The default of true only matters for validation: isMLProfileInferenceEnabled reads the
         * value only when the option was set explicitly and otherwise goes by the optimization
         * level.
         */
        public static final HostedOptionKey<Boolean> MLProfileInference = new HostedOptionKey<>(true, ProfileInferenceFeature::validateMLInference);

        /**
         * Like MLProfileInference, this value counts only when set explicitly; otherwise
         * shouldUseGNNMLModel picks the GNN model at O3 only.
         */
        public static final HostedOptionKey<Boolean> MLProfileInferenceUseGNNModel = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLInference);

        public static final HostedOptionKey<Boolean> MLGraphFeaturesExtraction = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLFeatureExtraction) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // Enabling extraction turns on node source positions and switches normal ML
                // profile inference off in the same option map, so the build extracts features
                // instead of applying inferred profiles.
                if (newValue) {
                    TrackNodeSourcePosition.update(values, true);
                    Options.MLProfileInference.update(values, false);
                }
            }
        };

        public static final HostedOptionKey<Boolean> MLCallCountProfileInference = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLCallCountProfileInference) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // Call-count inference is validated to need context-aware inlining, so enabling it
                // turns that option on here before validation runs.
                if (newValue) {
                    CAIOptions.ContextAwareInlining.update(values, true);
                }
            }
        };

        public static final HostedOptionKey<Boolean> MLExtractCallGraphFeatures = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLFeatureExtraction) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // Same cascade as MLGraphFeaturesExtraction: source positions on, ML profile
                // inference off.
                if (newValue) {
                    TrackNodeSourcePosition.update(values, true);
                    Options.MLProfileInference.update(values, false);
                }
            }
        };

        public static final HostedOptionKey<Boolean> ClampMLInferredProfiles = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Boolean> MLProfileInferenceGuards = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Double> GuardMinLoopProbability = new HostedOptionKey<>(0.2);

        public static final HostedOptionKey<Double> GuardMaxCondExitProbability = new HostedOptionKey<>(0.8);

        public static final HostedOptionKey<Double> GuardMinCondEstimatedAssembly = new HostedOptionKey<>(50D);

        public static final HostedOptionKey<Boolean> VerifyMLModelInference = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // Enabling verification chains through MLCallCountProfileInference, whose own
                // update then also enables ContextAwareInlining.
                if (newValue) {
                    Options.MLCallCountProfileInference.update(values, true);
                }
            }
        };

        public static final HostedOptionKey<String> LogMLInference = new HostedOptionKey<>(null) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, String oldValue, String newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                // A non-null value is a file path; afterCompilation writes the log there, resolved
                // to an absolute path.
                if (newValue != null) {
                    warning("Building the image in ML logging mode involves collecting ML-inferred and dynamically " +
                            "gathered profiles, allowing the ML model to overwrite dynamically collected profiles. " +
                            "This is the debug flag only and it should not be used in production.");
                }
            }
        };
    }

    /**
     * Checks only an explicitly set true value, so the default true does not fail builds on
     * platforms without ONNX support.
     */
    private static void validateMLInference(HostedOptionKey<Boolean> optionKey) {
        if (optionKey.hasBeenSet() && optionKey.getValue()) {
            guarantee(isONNXSupportedPlatform(), "The '%s' flag requires a platform that supports ONNX inference.",
                    SubstrateOptionsParser.commandArgument(optionKey, "+"));
        }
    }

    private static void validateMLFeatureExtraction(HostedOptionKey<Boolean> optionKey) {
        // Requires that profiling instrumentation is off and that either ML profile inference or
        // PGO supplies profiles to extract features against.
        if (!optionKey.getValue()) { /* only validate enabling the flags*/ return; }
        guarantee(!PgoInstrumentationFeature.isProfilingEnabled() &&
                (shouldRunMLProfileInference() || PGOFeature.isPGOEnabled()),
                "The '%s' flag requires profiling to be disabled and ML inference or PGO to be enabled.",
                SubstrateOptionsParser.commandArgument(optionKey, "+"));
    }

    /**
     * Checks enabling only; besides context-aware inlining it forbids PGO, since then real
     * profiles exist and call counts need not be predicted.
     */
    private static void validateMLCallCountProfileInference(HostedOptionKey<Boolean> optionKey) {
        if (!optionKey.getValue()) { /* only validate enabling the flags*/ return; }
        guarantee(CAIOptions.ContextAwareInlining.getValue(),
                "The '%s' flag requires '%s' to be enabled.",
                SubstrateOptionsParser.commandArgument(optionKey, "+"),
                SubstrateOptionsParser.commandArgument(CAIOptions.ContextAwareInlining, "+"));
        guarantee(!PGOFeature.isPGOEnabled(),
                "The '%s' flag requires PGO to be disabled. If dynamic profiles are available, predicting profiles is sufficient.",
                SubstrateOptionsParser.commandArgument(optionKey, "+"));
    }

    /**
     * Because && binds tighter than ||, this reads as "Linux AMD64/AArch64 or Windows AMD64, or
     * else Darwin with macOS at least 10.15"; the OS version is checked only on Darwin.
     */
    public static boolean isONNXSupportedPlatform() {
        return Stream.of(Platform.LINUX_AMD64.class, Platform.LINUX_AARCH64.class, Platform.WINDOWS_AMD64.class)
                .anyMatch(Platform::includedIn) ||
                Stream.of(Platform.DARWIN_AMD64.class, Platform.DARWIN_AARCH64.class).anyMatch(Platform::includedIn) &&
                        checkOsVersion("macOS", 10, 15);
    }

    /**
     * Compares the first two dot-separated parts of os.version numerically. Example: os.name "Mac
     * OS X" loses its spaces and lowercases to "macosx", which contains "macos"; os.version
     * "10.14.6" gives 10 and 14, and 14 < 15 fails, while "13.0" passes because 13 > 10.
     */
    private static boolean checkOsVersion(String expectedOsName, int expectedMajor, int expectedMinor) {
        String osName = System.getProperty("os.name");
        String[] osVersion = System.getProperty("os.version").split("\\.");
        int osMajor = Integer.parseInt(osVersion[0]);
        int osMinor = Integer.parseInt(osVersion[1]);
        return osName.replaceAll("\\s", "").toLowerCase(Locale.ROOT).contains(expectedOsName.toLowerCase(Locale.ROOT)) &&
                (osMajor > expectedMajor || (osMajor == expectedMajor && osMinor >= expectedMinor));
    }

    /**
     * An explicit option wins; otherwise inference is on only for optimization levels O2 and O3.
     */
    private static boolean isMLProfileInferenceEnabled() {
        if (Options.MLProfileInference.hasBeenSet()) {
            return Options.MLProfileInference.getValue();
        }
        return optimizationLevel().isOneOf(OptimizationLevel.O2, OptimizationLevel.O3);
    }

    private static boolean isCallCountInferenceEnabled() {
        return Options.MLCallCountProfileInference.getValue();
    }

    /**
     * Graph features are extracted whenever ML profile inference is enabled, since the model needs
     * them, or when extraction was requested on its own; both also need an ONNX-capable platform.
     */
    public static boolean shouldRunMLGraphFeaturesExtraction() {
        return (Options.MLGraphFeaturesExtraction.getValue() || isMLProfileInferenceEnabled()) && isONNXSupportedPlatform();
    }

    /**
     * Call-count inference implies call-graph extraction, which guarantees that the
     * FeatureExtractionSupport singleton exists when inferCallCountProfiles looks it up.
     */
    public static boolean shouldRunMLCallGraphFeatureExtraction() {
        return (Options.MLExtractCallGraphFeatures.getValue() || isCallCountInferenceEnabled())
                && isONNXSupportedPlatform();
    }

    /**
     * Labelling happens only in explicit extraction mode, not when call counts are merely
     * inferred.
     */
    public static boolean shouldLabelMLCallGraphFeatures() {
        return Options.MLExtractCallGraphFeatures.getValue() && isONNXSupportedPlatform();
    }

    /**
     * Does nothing unless labelling is active; a missing label provider is reported with a
     * warning, or as a hard error when assertions are on, and the method is left unlabelled.
     */
    public static void maybeLabelMethodAsHot(HostedMethod method) {
        if (!shouldLabelMLCallGraphFeatures()) {
            return;
        }
        CallCountLabelProvider labelProvider = CallCountLabelProvider.current();
        if (labelProvider == null) {
            handleMLProfileInferenceThrowable(
                    new NullPointerException("Missing call count label provider."),
                    "Cannot label the method: " + MethodNames.describe(method),
                    true);
            return;
        }
        // The label is recorded against the wrapped method rather than the HostedMethod itself.
        labelProvider.markHot(method.getWrapped());
    }

    /**
     * Same flow as maybeLabelMethodAsHot, but records a regular label.
     */
    public static void maybeLabelMethodAsRegular(HostedMethod method) {
        if (!shouldLabelMLCallGraphFeatures()) {
            return;
        }
        CallCountLabelProvider labelProvider = CallCountLabelProvider.current();
        if (labelProvider == null) {
            handleMLProfileInferenceThrowable(
                    new NullPointerException("Missing call count label provider."),
                    "Cannot label the method: " + MethodNames.describe(method),
                    true);
            return;
        }
        labelProvider.markRegular(method.getWrapped());
    }

    /**
     * Same flow as maybeLabelMethodAsHot, but records a cold label.
     */
    public static void maybeLabelMethodAsCold(HostedMethod method) {
        if (!shouldLabelMLCallGraphFeatures()) {
            return;
        }
        CallCountLabelProvider labelProvider = CallCountLabelProvider.current();
        if (labelProvider == null) {
            handleMLProfileInferenceThrowable(
                    new NullPointerException("Missing call count label provider."),
                    "Cannot label the method: " + MethodNames.describe(method),
                    true);
            return;
        }
        labelProvider.markCold(method.getWrapped());
    }

    public static boolean shouldUseGNNMLModel() {
        if (Options.MLProfileInferenceUseGNNModel.hasBeenSet()) {
            return Options.MLProfileInferenceUseGNNModel.getValue();
        }
        return optimizationLevel().equals(OptimizationLevel.O3);
    }

    /**
     * Picks the model by optimization level alone, so an explicitly enabled GNN model at any level
     * other than O3 loads "gnn-O2".
     */
    public static String getGNNModelKind() {
        return optimizationLevel().equals(OptimizationLevel.O3) ? "gnn-O3" : "gnn-O2";
    }

    public static String getXGBoostModelKind() {
        return "xgboost";
    }

    public static boolean shouldLabelMLGraphFeatures() {
        return Options.MLGraphFeaturesExtraction.getValue() && isONNXSupportedPlatform();
    }

    public static boolean shouldRunMLProfileInference() {
        return isMLProfileInferenceEnabled() && isONNXSupportedPlatform();
    }

    public static boolean shouldRunCallCountProfileInference() {
        return isCallCountInferenceEnabled() && isONNXSupportedPlatform();
    }

    /**
     * Logging needs both the LogMLInference path and active profile inference; a path alone has no
     * effect.
     */
    public static boolean shouldLogMLProfileInference() {
        return shouldRunMLProfileInference() && Options.LogMLInference.getValue() != null;
    }

    /**
     * True only after beforeCompilation registered a model without an exception, so
     * afterCompilation closes a model only when one was loaded.
     */
    public static boolean loadedMLProfileInferenceModel() {
        return ImageSingletons.contains(InferenceModel.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // isLoggingModulePresent is fixed by the static initializer, which runs before this
        // callback; inference needs java.logging because the later steps read and restore
        // LogManager state.
        if (shouldRunMLProfileInference() && !isLoggingModulePresent) {
            throw UserError.abort("Machine-learning-based profile inference is enabled but the required " +
                    "java.logging module is unavailable. ML profile inference can be disabled with " +
                    SubstrateOptionsParser.commandArgument(Options.MLProfileInference, "-") + " or " +
                    "by using " +
                    SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, "1"));
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (shouldRunMLProfileInference()) {
            try {
                // Saves the log manager's properties before model loading in beforeCompilation,
                // which can change them, so they can be put back afterwards.
                final Class<?> logManagerClass = lookupClass(false, "java.util.logging.LogManager");
                logManagerField = lookupField(logManagerClass, "manager");
                propsField = lookupField(logManagerClass, "props");
                analysisLogProps = (Properties) propsField.get(logManagerField.get(null));
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Cannot access the java log manager.");
            }
        }

        // The singleton is registered before any call-graph dumping or call-count inference below,
        // since both depend on it.
        if (shouldRunMLGraphFeaturesExtraction() || shouldRunMLCallGraphFeatureExtraction()) {
            ImageSingletons.add(FeatureExtractionSupport.class, new FeatureExtractionSupport(
                    shouldRunMLGraphFeaturesExtraction(), shouldRunMLCallGraphFeatureExtraction()));
        }

        final FeatureImpl.AfterAnalysisAccessImpl accessImpl = (FeatureImpl.AfterAnalysisAccessImpl) access;
        if (shouldRunMLCallGraphFeatureExtraction()) {
            try {
                BigBang bigBang = accessImpl.getBigBang();
                // Call-graph features come from the points-to analysis universe; other analysis
                // kinds are reported through the handler instead of being dumped.
                if (!(bigBang instanceof PointsToAnalysis)) {
                    throw new IllegalStateException("Dumping call graph features only makes sense when the points-to analysis is enabled.");
                }
                PointsToAnalysis pta = (PointsToAnalysis) bigBang;
                CallCountFeatureDumper.dump(pta.getUniverse());
            } catch (NullPointerException | IllegalStateException e) {
                handleMLProfileInferenceThrowable(e, "Call Count Feature Extraction Exception", true);
            }
        }

        // Runs after the dump above, whose features feed the call-count model; any exception is
        // reported, so with assertions off the build continues without call-count profiles.
        if (shouldRunCallCountProfileInference()) {
            try {
                inferCallCountProfiles(accessImpl.getUniverse().getBigbang().getDebug());
            } catch (Exception e) {
                handleMLProfileInferenceThrowable(e, "Invalid Call Count Profile Inference", true);
            }
        }
    }

    /**
     * Creates an ONNX inferencer, loads the call-count model from the call_count/model directory
     * and maps the extracted features to a probability per string key. The result is registered as
     * the PGOProfilesLookup singleton, which validation allows only with PGO disabled.
     */
    private static void inferCallCountProfiles(DebugContext debug) throws Inferencer.InferenceException, IOException {
        final Inferencer inferencer = createONNXInferencerInstance();
        final CallCountModelLoader model = CallCountModelLoader.load(resolveCalLCountModelPath(), inferencer);
        final Map<String, Double> probabilities = model.infer(
                ImageSingletons.lookup(FeatureExtractionSupport.class).getFeatures(), debug);

        final CallCountProfiles callCountProfiles = new CallCountProfiles(probabilities);
        ImageSingletons.add(PGOProfilesLookup.class, callCountProfiles);
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // The label provider is registered here so that the maybeLabelMethodAs methods can find it
        // during compilation.
        if (shouldLabelMLCallGraphFeatures()) {
            ImageSingletons.add(CallCountLabelProvider.class, new CallCountLabelProvider());
        }

        if (shouldRunMLProfileInference()) {
            try {
                final Inferencer inferencer = createONNXInferencerInstance();
                final InferenceModel model;
                // Either branch leaves an InferenceModel singleton only on success; on any failure
                // none is registered and compilation proceeds without ML-inferred profiles when
                // assertions are off.
                if (shouldUseGNNMLModel()) {
                    model = GNNModelLoader.load(resolveModelPath(getGNNModelKind()), inferencer);
                } else {
                    model = XGBoostModelLoader.load(resolveModelPath(getXGBoostModelKind()), inferencer);
                }
                ImageSingletons.add(InferenceModel.class, model);
            } catch (FileNotFoundException e) {
                handleMLProfileInferenceThrowable(e, "Invalid Configuration File", true);
            } catch (IOException e) {
                handleMLProfileInferenceThrowable(e, "Invalid Inference Configuration File IO", true);
            } catch (JsonParserException e) {
                handleMLProfileInferenceThrowable(e, "Invalid JSON Configuration", true);
            } catch (Inferencer.InferenceException e) {
                handleMLProfileInferenceThrowable(e, "Invalid Inference", true);
            } catch (UnsatisfiedLinkError e) {
                handleMLProfileInferenceThrowable(e, "Missing Inference Library", true);
            } catch (Exception e) {
                handleMLProfileInferenceThrowable(e, "General Inference Exception", true);
            }

            // Runs whether or not the model loaded; propsField and logManagerField are set because
            // afterAnalysis ran under the same shouldRunMLProfileInference condition.
            try {
                propsField.set(logManagerField.get(null), analysisLogProps);
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Cannot access the java log manager.");
            }
        }

        // Logging starts only once the model is in place and stops in afterCompilation, so it
        // covers just the compilation phase.
        if (shouldLogMLProfileInference()) {
            MLProfileLogger.startLogging();
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        try {
            // All three cleanups share one try, so an exception in an earlier one skips the later
            // ones and is reported once.
            if (loadedMLProfileInferenceModel()) {
                ImageSingletons.lookup(InferenceModel.class).close();
            }

            // Only call-graph resources are released here; graph resources live until
            // afterHeapLayout.
            if (shouldRunMLCallGraphFeatureExtraction()) {
                ImageSingletons.lookup(FeatureExtractionSupport.class).releaseCallGraphResources();
            }
            if (shouldLabelMLCallGraphFeatures()) {
                ImageSingletons.lookup(CallCountLabelProvider.class).clear();
            }
        } catch (Exception e) {
            handleMLProfileInferenceThrowable(e, "Cannot clean ML profile inference resources.", true);
        }

        // The log is saved before logging stops; the path comes from the LogMLInference value made
        // absolute.
        if (shouldLogMLProfileInference()) {
            MLProfileLogger.saveLog(Paths.get(Options.LogMLInference.getValue()).toAbsolutePath());
            MLProfileLogger.stopLogging();
        }
    }

    @Override
    public void afterHeapLayout(AfterHeapLayoutAccess access) {
        try {
            // Releases the graph-feature resources registered in afterAnalysis; failures are
            // reported and not rethrown unless assertions are on.
            if (shouldRunMLGraphFeaturesExtraction()) {
                ImageSingletons.lookup(FeatureExtractionSupport.class).releaseGraphResources();
            }
        } catch (Exception e) {
            handleMLProfileInferenceThrowable(e, "Cannot clean ML profile inference resources.", true);
        }
    }

    /**
     * Holder class: the JVM initializes it, and so loads the ONNX runtime, only when
     * inferencerClass is first read, which happens in createONNXInferencerInstance.
     */
    static class OnnxRuntimeLoader {
        private static Class<?> loadInferencerClass() {
            final Path onnxSubdir = BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("onnx");
            // The native ONNX libraries are looked up through this system property, which must be
            // set before the runtime classes load.
            System.setProperty("onnxruntime.native.path", String.valueOf(onnxSubdir.resolve("native")));

            final String moduleName = "com.oracle.svm.svm_enterprise_onnx_runtime";
            final Path jarOnnxBundlePath = onnxSubdir.resolve("jar").resolve("svm-enterprise-onnx-runtime.jar");
            try {
                final ClassLoader inferenceEngineClassLoader;
                // In a module-path build the jar is resolved as a named module in a new layer over
                // the boot layer, with the inferencer's class loader as parent, so it can see the
                // Inferencer type it implements.
                if (ModuleSupport.modulePathBuild) {
                    ModuleFinder moduleFinder = ModuleFinder.of(jarOnnxBundlePath);
                    ModuleLayer.Controller moduleController = defineModulesWithOneLoader(ModuleLayer.boot().configuration()
                                    .resolve(moduleFinder, ModuleFinder.of(), Collections.singleton(moduleName)),
                            List.of(ModuleLayer.boot()),
                            Inferencer.class.getClassLoader());

                    Module module = moduleController.layer().findModule(moduleName).orElseThrow();
                    // enableNativeAccess is looked up and invoked reflectively, and the module is
                    // granted native access before any of its classes run.
                    Method enableNativeAccessMethod = lookupMethod(ModuleLayer.Controller.class, "enableNativeAccess", Module.class);
                    enableNativeAccessMethod.invoke(moduleController, module);

                    inferenceEngineClassLoader = module.getClassLoader();

                    // Grant access to necessary APIs
                    ModuleSupport.accessModule(ModuleSupport.Access.EXPORT, module, ProfileInferenceFeature.class.getModule(),
                            "com.oracle.svm.enterprise.hosted.ml.inferencer");
                } else {
                    // On a class-path build a plain URLClassLoader over the jar is enough.
                    inferenceEngineClassLoader = new URLClassLoader(new URL[]{jarOnnxBundlePath.toUri().toURL()});
                }
                return lookupClass(false, "com.oracle.svm.enterprise.hosted.onnx.ONNXInferencer", inferenceEngineClassLoader);
            } catch (MalformedURLException | FindException | NoSuchElementException | ReflectiveOperationException e) {
                // Reports without warning and returns null; the null then makes
                // createONNXInferencerInstance fail with an InferenceException, so the problem
                // surfaces where the inferencer is requested.
                handleMLProfileInferenceThrowable(e, "Cannot load module" + moduleName + " from: " + jarOnnxBundlePath, false);
                return null;
            }
        }

        /**
         * Loaded once per build; a null here stays null for every later request.
         */
        static Class<?> inferencerClass = loadInferencerClass();
    }

    public static Inferencer createONNXInferencerInstance() throws Inferencer.InferenceException {
        try {
            // A null inferencerClass throws NullPointerException here, which is caught and wrapped
            // like the reflective failures.
            return (Inferencer) OnnxRuntimeLoader.inferencerClass.getDeclaredConstructor().newInstance();
        } catch (NullPointerException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new Inferencer.InferenceException("Cannot instantiate inference engine for profile inference.", e);
        }
    }

    /**
     * With assertions enabled every reported problem becomes a hard build error; otherwise it is a
     * warning when warnOnFailure is true and silent when it is false.
     */
    public static void handleMLProfileInferenceThrowable(Throwable throwable, String errMessageKind,
                                                         boolean warnOnFailure) {
        String errorMessage = "ML Profile Inference - " + errMessageKind + ": " + throwable;
        if (assertionsEnabled()) {
            throw VMError.shouldNotReachHere(errorMessage);
        }
        if (warnOnFailure) {
            warning(errorMessage);
        }
    }

    /**
     * Model kinds such as "xgboost", "gnn-O2" or "gnn-O3" name subdirectories under
     * lib/svm/profile_inference/model in the GraalVM home.
     */
    public static Path resolveModelPath(String modelKind) {
        return BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm")
                .resolve("profile_inference").resolve("model").resolve(modelKind);
    }

    /**
     * Unlike resolveModelPath, this takes no kind: the call-count model has one fixed location.
     */
    public static Path resolveCalLCountModelPath() {
        return BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm")
                .resolve("profile_inference").resolve("call_count").resolve("model");
    }

    /**
     * Set once in the static initializer and checked in afterRegistration to fail early with a
     * user error.
     */
    private static final boolean isLoggingModulePresent;

    static {
        // The reads edge lets this module use java.logging classes such as LogManager; when the
        // module is missing, nothing is added and afterRegistration aborts if profile inference
        // would run.
        Optional<Module> loggingModule = ModuleLayer.boot().findModule("java.logging");
        // add reads edge from this module to the java.logging module
        if (loggingModule.isPresent()) {
            ProfileInferenceFeature.class.getModule().addReads(loggingModule.get());
        }
        isLoggingModulePresent = loggingModule.isPresent();
    }
}
