/*
 * Runs machine-learning profile inference during the image build and turns options into build-time
 * work. Each task runs only on a target where ONNX inference is supported: graph feature
 * extraction, call-graph feature extraction, call-count inference and control-split regression
 * inference. After analysis it saves the java.util.logging properties and registers an
 * MLFeaturesProvider singleton. It then extracts call-graph features and may turn XGBoost
 * classifier predictions into a PGOProfilesLookup singleton. Before compilation it loads a GNN or
 * XGBoost regression model as a singleton and puts the saved logging properties back; later hooks
 * release what earlier hooks registered. The ONNX inferencer class loads lazily from its own
 * module layer, and every failure goes through handleMLProfileInferenceThrowable.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.BuildDirectoryProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.logging.ControlSplitLogging;
import com.oracle.svm.enterprise.hosted.ml.models.ControlSplitRegressionInferencerModel;
import com.oracle.svm.enterprise.hosted.ml.models.GNNRegressionInferencerModel;
import com.oracle.svm.enterprise.hosted.ml.models.XGBoostClassificationInferencerModel;
import com.oracle.svm.enterprise.hosted.ml.models.XGBoostRegressionInferencerModel;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractCallGraphFeatures;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOMLProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.LogUtils;
import com.oracle.svm.shared.util.ModuleSupport;
import com.oracle.svm.shared.util.ReflectionUtil;
import com.oracle.svm.shared.util.VMError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.FindException;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * The three instance fields carry logging state from afterAnalysis to beforeCompilation, so both
 * hooks must see the same result from shouldRunMLProfileInference for the restore to find the
 * fields set.
 */
@AutomaticallyRegisteredFeature
public class ProfileInferenceFeature implements InternalFeature {

    /**
     * Reflective handle to the static "manager" field of LogManager; it is set only when ML
     * profile inference runs.
     */
    private Field logManagerField;
    /**
     * Reflective handle to the "props" field, which is read from the manager instance and not from
     * the class.
     */
    private Field propsField;
    /**
     * Properties reference taken from the manager after analysis and written back into it in
     * beforeCompilation.
     */
    private Properties analysisLogProps;

    /**
     * Several options override onValueUpdate so that turning them on also sets the options they
     * depend on; validators are the static validate methods below.
     */
    public static class Options {

        /**
         * Before running ONNX, profile inference requires Java logging. After ONNX execution ends,
         * logging must be reinstalled; however, since this occurs during the compilation phase;
         * logging should be disabled. To avoid this, we simply refuse to start if the
         * "java.logging" module is disabled when profile inference runs.
         */
        public static final HostedOptionKey<Boolean> MLProfileInference = new HostedOptionKey<>(true, ProfileInferenceFeature::validateMLInference);
        /**
         * True selects the GNN regression model in beforeCompilation and false selects the XGBoost
         * regression model; it is validated like MLProfileInference.
         */
        public static final HostedOptionKey<Boolean> MLProfileInferenceUseGNNModel = new HostedOptionKey<>(true, ProfileInferenceFeature::validateMLInference);
        /**
         * Turning it on also forces node source position tracking on and sets MLProfileInference
         * to false in the same option map.
         */
        public static final HostedOptionKey<Boolean> MLGraphFeaturesExtraction = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLFeatureExtraction) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue) {
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    MLProfileInference.update(values, false);
                }
            }
        };
        /**
         * Turning it on also enables context-aware inlining, which
         * validateMLCallCountProfileInference requires.
         */
        public static final HostedOptionKey<Boolean> MLCallCountProfileInference = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLCallCountProfileInference) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue) {
                    CAICompileQueueOptions.ContextAwareInlining.update(values, true);
                }
            }
        };
        /**
         * Cut-off passed as a float to the classifier in inferCallCountProfiles; the default 0.5
         * becomes 0.5f.
         */
        public static final HostedOptionKey<Double> MLCallCountProfileInferenceClassificationThreshold = new HostedOptionKey<>(0.5);
        /**
         * Has the same side effects as MLGraphFeaturesExtraction; its value is also passed to
         * extractCallGraphFeatures and alone enables method labeling.
         */
        public static final HostedOptionKey<Boolean> MLExtractCallGraphFeatures = new HostedOptionKey<>(false, ProfileInferenceFeature::validateMLFeatureExtraction) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue) {
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    MLProfileInference.update(values, false);
                }
            }
        };
        public static final HostedOptionKey<Boolean> ClampMLInferredProfiles = new HostedOptionKey<>(true);
        public static final HostedOptionKey<Boolean> MLProfileInferenceGuards = new HostedOptionKey<>(true);
        public static final HostedOptionKey<Double> GuardMinLoopProbability = new HostedOptionKey<>(0.2);
        public static final HostedOptionKey<Double> GuardMaxCondExitProbability = new HostedOptionKey<>(0.8);
        public static final HostedOptionKey<Double> GuardMinCondEstimatedAssembly = new HostedOptionKey<>(50.0);
        /**
         * Turning it on sets MLCallCountProfileInference to true, whose own update hook then turns
         * on context-aware inlining.
         */
        public static final HostedOptionKey<Boolean> VerifyMLModelInference = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue) {
                    MLCallCountProfileInference.update(values, true);
                }
            }
        };
        /**
         * Path of the inference log, or null for no logging; any non-null value prints the warning
         * as soon as it is set, and afterCompilation writes the log to it.
         */
        public static final HostedOptionKey<String> LogMLInference = new HostedOptionKey<>(null) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, String oldValue, String newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue != null) {
                    LogUtils.warning("Building the image in ML logging mode involves collecting ML-inferred and dynamically gathered profiles, " +
                                    "allowing the ML model to overwrite dynamically collected profiles. This is the debug flag only and it should not be used in production.");
                }
            }
        };

    }

    /**
     * Only a value that was explicitly set to true is checked; the default true is not checked
     * here and is instead filtered by isONNXSupportedPlatform in the should* methods.
     */
    private static void validateMLInference(HostedOptionKey<Boolean> mlProfileInference) {
        if (mlProfileInference.hasBeenSet() && mlProfileInference.getValue()) {
            UserError.guarantee(isONNXSupportedPlatform(),
                            "The '%s' flag requires a platform that supports ONNX inference.", SubstrateOptionsParser.commandArgument(mlProfileInference, "+"));
        }
    }

    /**
     * Shared by both feature-extraction flags; when the flag is on, profiling must be off and
     * either ML inference or PGO must be active.
     */
    private static void validateMLFeatureExtraction(HostedOptionKey<Boolean> featureExtractionFlag) {
        if (!featureExtractionFlag.getValue()) {
            return;
        }
        UserError.guarantee(!ProfilingOptions.isProfilingEnabled() && (shouldRunMLProfileInference() || PGOFeature.isPGOEnabled()),
                        "The '%s' flag requires profiling to be disabled and ML inference or PGO to be enabled.", SubstrateOptionsParser.commandArgument(featureExtractionFlag, "+"));
    }

    /**
     * Call-count inference needs context-aware inlining and is refused when PGO is enabled, as the
     * error text explains.
     */
    private static void validateMLCallCountProfileInference(HostedOptionKey<Boolean> mlCallCountInferenceFlag) {
        if (mlCallCountInferenceFlag.getValue()) {
            UserError.guarantee(CAICompileQueueOptions.ContextAwareInlining.getValue(),
                            "The '%s' flag requires '%s' to be enabled.", SubstrateOptionsParser.commandArgument(mlCallCountInferenceFlag, "+"),
                            SubstrateOptionsParser.commandArgument(CAICompileQueueOptions.ContextAwareInlining, "+"));
            UserError.guarantee(!PGOFeature.isPGOEnabled(),
                            "The '%s' flag requires PGO to be disabled. If dynamic profiles are available, predicting profiles is sufficient.",
                            SubstrateOptionsParser.commandArgument(mlCallCountInferenceFlag, "+"));
        }
    }

    /**
     * The listed Linux and Windows targets qualify outright; macOS targets also need the host
     * check, since Platform.includedIn tests the image target while checkOsVersion reads host
     * system properties.
     */
    public static boolean isONNXSupportedPlatform() {
        return Stream.of(Platform.LINUX_AMD64.class, Platform.LINUX_AARCH64.class, Platform.WINDOWS_AMD64.class).anyMatch(Platform::includedIn) || (Stream
                        .of(Platform.DARWIN_AMD64.class, Platform.DARWIN_AARCH64.class)
                        .anyMatch(Platform::includedIn)
                        && checkOsVersion("macOS", 10, 15));
    }

    /* Check if the MacOS version is valid. */
    private static boolean checkOsVersion(String osId, int minMajorVersion, int minMinorVersion) {
        // os.name "Mac OS X" becomes "macosx", which contains "macos"; os.version "10.15.7" passes
        // with major 10 equal and minor 15 at least 15, "11.2" passes with major above 10, and
        // "10.14" fails.
        String osName = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        String[] versionComponents = version.split("\\.");
        int majorVersion = Integer.parseInt(versionComponents[0]);
        int minorVersion = Integer.parseInt(versionComponents[1]);
        return osName.replaceAll("\\s", "").toLowerCase(Locale.ROOT).contains(osId.toLowerCase(Locale.ROOT)) &&
                        (majorVersion > minMajorVersion || ((majorVersion == minMajorVersion) && minorVersion >= minMinorVersion));
    }

    /**
     * An explicit setting always wins; otherwise inference is on by default only at optimization
     * levels O2 and O3.
     */
    private static boolean isMLProfileInferenceEnabled() {
        if (Options.MLProfileInference.hasBeenSet()) {
            return Options.MLProfileInference.getValue();
        }
        return SubstrateOptions.optimizationLevel().isOneOf(SubstrateOptions.OptimizationLevel.O2, SubstrateOptions.OptimizationLevel.O3);
    }

    private static boolean isCallCountInferenceEnabled() {
        return Options.MLCallCountProfileInference.getValue();
    }

    /**
     * Graph features are produced either when extraction is requested or when inference is
     * enabled, in both cases only on an ONNX-capable target.
     */
    public static boolean shouldRunMLGraphFeaturesExtraction() {
        return (Options.MLGraphFeaturesExtraction.getValue() || isMLProfileInferenceEnabled()) && isONNXSupportedPlatform();
    }

    public static boolean isCallGraphFeatureExtractionEnabled() {
        return Options.MLExtractCallGraphFeatures.getValue();
    }

    /**
     * Call-count inference also triggers extraction because inferCallCountProfiles reads method
     * features from the MLFeaturesProvider singleton.
     */
    public static boolean shouldRunMLCallGraphFeatureExtraction() {
        return (isCallGraphFeatureExtractionEnabled() || isCallCountInferenceEnabled()) && isONNXSupportedPlatform();
    }

    /**
     * Unlike shouldRunMLCallGraphFeatureExtraction, call-count inference alone does not turn
     * labeling on.
     */
    public static boolean shouldLabelMLCallGraphFeatures() {
        return Options.MLExtractCallGraphFeatures.getValue() && isONNXSupportedPlatform();
    }

    /**
     * Records the wrapped analysis method as hot. The label provider is registered in
     * beforeCompilation, so when instance() returns null the problem is reported instead of
     * thrown, unless assertions are on.
     */
    public static void maybeLabelMethodAsHot(HostedMethod method) {
        if (shouldLabelMLCallGraphFeatures()) {
            MethodLabelProvider provider = MethodLabelProvider.instance();
            if (provider == null) {
                handleMLProfileInferenceThrowable(new NullPointerException("Missing call count label provider."), "Cannot label the method: " + MLIDProvider.getMethodID(method), true);
                return;
            }
            provider.addHot(method.getWrapped());
        }
    }

    /**
     * Same flow as maybeLabelMethodAsHot, recording the method as regular.
     */
    public static void maybeLabelMethodAsRegular(HostedMethod method) {
        if (shouldLabelMLCallGraphFeatures()) {
            MethodLabelProvider provider = MethodLabelProvider.instance();
            if (provider == null) {
                handleMLProfileInferenceThrowable(new NullPointerException("Missing call count label provider."), "Cannot label the method: " + MLIDProvider.getMethodID(method), true);
                return;
            }
            provider.addRegular(method.getWrapped());
        }
    }

    /**
     * Same flow as maybeLabelMethodAsHot, recording the method as cold.
     */
    public static void maybeLabelMethodAsCold(HostedMethod method) {
        if (shouldLabelMLCallGraphFeatures()) {
            MethodLabelProvider provider = MethodLabelProvider.instance();
            if (provider == null) {
                handleMLProfileInferenceThrowable(new NullPointerException("Missing call count label provider."), "Cannot label the method: " + MLIDProvider.getMethodID(method), true);
                return;
            }
            provider.addCold(method.getWrapped());
        }
    }

    public static boolean shouldUseGNNMLModel() {
        return Options.MLProfileInferenceUseGNNModel.getValue();
    }

    /**
     * O3 gives "gnn-O3" and every other level gives "gnn-O2"; resolveModelPath uses the result as
     * the model directory name.
     */
    public static String getGNNModelKind() {
        return SubstrateOptions.optimizationLevel().equals(SubstrateOptions.OptimizationLevel.O3) ? "gnn-O3" : "gnn-O2";
    }

    public static String getXGBoostModelKind() {
        return "xgboost";
    }

    /**
     * Graph-feature counterpart of shouldLabelMLCallGraphFeatures: labels only when extraction was
     * explicitly requested.
     */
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
     * Logging needs inference to be running and a LogMLInference path to be set.
     */
    public static boolean shouldLogMLProfileInference() {
        return shouldRunMLProfileInference() && Options.LogMLInference.getValue() != null;
    }

    /**
     * Becomes true only after beforeCompilation has registered a model; a failed load leaves it
     * false, so afterCompilation skips clean.
     */
    public static boolean loadedMLProfileInferenceModel() {
        return ImageSingletons.contains(ControlSplitRegressionInferencerModel.class);
    }

    /**
     * Set once in the static initializer and checked in afterRegistration.
     */
    private static final boolean isLoggingModulePresent;

    /*
     * If the logging module is present, let the module of this feature read it.
     */
    static {
        // Records whether the module exists so afterRegistration can abort the build before any
        // inference work begins.
        Optional<Module> loggingModule = ModuleLayer.boot().findModule("java.logging");
        if (loggingModule.isPresent()) {
            ProfileInferenceFeature.class.getModule().addReads(loggingModule.get());
        }
        isLoggingModulePresent = loggingModule.isPresent();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        /*
         * Raise an early error if profile inference is enabled, but the required "java.logging" is
         * not available.
         */
        if (shouldRunMLProfileInference() && !isLoggingModulePresent) {
            // Two ways out are suggested: turn the option off, or build at optimization level 1,
            // which is neither O2 nor O3 and so does not turn inference on by default.
            throw UserError.abort("Machine-learning-based profile inference is enabled but the required java.logging module is unavailable. ML profile inference can be disabled with " +
                            SubstrateOptionsParser.commandArgument(Options.MLProfileInference, "-") + " or by using " + SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, "1"));
        }
    }

    /**
     * The provider singleton is registered before call-graph extraction and call-count inference
     * run, because both depend on it.
     */
    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (shouldRunMLProfileInference()) {
            /* Save the log manager properties so they can be restored before compilation. */
            try {
                Class<?> logManagerClass = ReflectionUtil.lookupClass(false, "java.util.logging.LogManager");
                logManagerField = ReflectionUtil.lookupField(logManagerClass, "manager");
                propsField = ReflectionUtil.lookupField(logManagerClass, "props");
                // The manager field is static, so it is read with a null receiver; props is then
                // read from that manager object.
                analysisLogProps = (Properties) propsField.get(logManagerField.get(null));
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Cannot access the java log manager.");
            }
        }
        // The two flags tell the provider which kinds of features it will hold.
        if (shouldRunMLGraphFeaturesExtraction() || shouldRunMLCallGraphFeatureExtraction()) {
            ImageSingletons.add(MLFeaturesProvider.class, new MLFeaturesProvider(shouldRunMLGraphFeaturesExtraction(), shouldRunMLCallGraphFeatureExtraction()));
        }
        FeatureImpl.AfterAnalysisAccessImpl config = (FeatureImpl.AfterAnalysisAccessImpl) access;

        // NullPointerException and IllegalStateException, including the one raised for a
        // non-points-to analysis, are reported; without assertions the build continues without
        // call-graph features.
        if (shouldRunMLCallGraphFeatureExtraction()) {
            try {
                BigBang bb = config.getBigBang();
                if (!(bb instanceof PointsToAnalysis analysis)) {
                    throw new IllegalStateException("Dumping call graph features only makes sense when the points-to analysis is enabled.");
                }
                // The second argument is false when only call-count inference triggered
                // extraction, not an explicit extraction request.
                ExtractCallGraphFeatures.extractCallGraphFeatures(analysis.getUniverse(), isCallGraphFeatureExtractionEnabled());
            } catch (NullPointerException | IllegalStateException e) {
                handleMLProfileInferenceThrowable(e, "Call Count Feature Extraction Exception", true);
            }
        }
        // Any failure is reported; no PGOProfilesLookup is registered, and without assertions the
        // build goes on.
        if (shouldRunCallCountProfileInference()) {
            try {
                inferCallCountProfiles(config.getUniverse().getBigbang().getDebug());
            } catch (Exception e) {
                handleMLProfileInferenceThrowable(e, "Invalid Call Count Profile Inference", true);
            }
        }
    }

    /**
     * Builds an ONNX inferencer and loads the classifier from the call_count model path. It
     * classifies each analysis method from the provider's method features at the configured
     * threshold and registers the method-to-Long predictions as the PGOProfilesLookup singleton.
     */
    private static void inferCallCountProfiles(DebugContext debug) throws Inferencer.InferenceException, IOException {
        Inferencer inferencer = createONNXInferencerInstance();
        XGBoostClassificationInferencerModel model = XGBoostClassificationInferencerModel.load(resolveCalLCountModelPath(), inferencer);
        MLFeaturesProvider provider = ImageSingletons.lookup(MLFeaturesProvider.class);

        GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> featuresProvider = provider.getMethodsProvider();
        Map<AnalysisMethod, Long> predictions = model.run(featuresProvider, debug, Options.MLCallCountProfileInferenceClassificationThreshold.getValue().floatValue());
        PGOProfilesLookup lookup = new PGOMLProfilesLookup(predictions);

        ImageSingletons.add(PGOProfilesLookup.class, lookup);
    }

    /**
     * The label provider is registered here so that maybeLabelMethodAs* calls made during
     * compilation can find it.
     */
    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        if (shouldLabelMLCallGraphFeatures()) {
            ImageSingletons.add(MethodLabelProvider.class, new MethodLabelProvider());
        }
        if (shouldRunMLProfileInference()) {
            try {
                // Each catch names the failure kind; all are verbose, so without assertions the
                // build warns and continues without a model.
                Inferencer inferencer = createONNXInferencerInstance();
                ControlSplitRegressionInferencerModel model;
                // The GNN model comes from model/gnn-O2 or model/gnn-O3, the XGBoost model from
                // model/xgboost.
                if (shouldUseGNNMLModel()) {
                    model = GNNRegressionInferencerModel.load(resolveModelPath(getGNNModelKind()), inferencer);
                } else {
                    model = XGBoostRegressionInferencerModel.load(resolveModelPath(getXGBoostModelKind()), inferencer);
                }
                ImageSingletons.add(ControlSplitRegressionInferencerModel.class, model);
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

            /*
             * Restore the log manager properties saved after analysis.
             */
            try {
                // The restore runs even when the model failed to load, because it sits after the
                // try; it relies on the fields afterAnalysis set under the same condition.
                propsField.set(logManagerField.get(null), analysisLogProps);
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Cannot access the java log manager.");
            }
        }

        // Logging instances are set up after the model step, ready for afterCompilation to write
        // them out.
        if (shouldLogMLProfileInference()) {
            ControlSplitLogging.initLoggingInstances();
        }

    }

    /**
     * Each cleanup step undoes a registration from an earlier hook; an exception in one step skips
     * the steps after it in the same try.
     */
    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        try {
            if (loadedMLProfileInferenceModel()) {
                ControlSplitRegressionInferencerModel model = ImageSingletons.lookup(ControlSplitRegressionInferencerModel.class);
                model.clean();
            }
            if (shouldRunMLCallGraphFeatureExtraction()) {
                MLFeaturesProvider mlFeatureProvider = ImageSingletons.lookup(MLFeaturesProvider.class);
                mlFeatureProvider.clearCallGraphFeatures();
            }
            if (shouldLabelMLCallGraphFeatures()) {
                MethodLabelProvider labelProvider = ImageSingletons.lookup(MethodLabelProvider.class);
                labelProvider.clear();
            }
        } catch (Exception e) {
            handleMLProfileInferenceThrowable(e, "Cannot clean ML profile inference resources.", true);
        }

        if (shouldLogMLProfileInference()) {
            // shouldLogMLProfileInference already ensured the value is not null. A relative path is
            // resolved against the current working directory.
            ControlSplitLogging.logInstances(Paths.get(Options.LogMLInference.getValue()).toAbsolutePath());
            // Cleared after writing so that the collected instances are not kept after the log
            // file is written.
            ControlSplitLogging.clearLoggingInstances();
        }
    }

    /**
     * Control-split features are kept until after heap layout, while call-graph features are
     * already cleared after compilation.
     */
    @Override
    public void afterHeapLayout(AfterHeapLayoutAccess access) {
        /* Clear map only used for ML Heuristics. */
        try {
            if (shouldRunMLGraphFeaturesExtraction()) {
                MLFeaturesProvider mlFeatureProvider = ImageSingletons.lookup(MLFeaturesProvider.class);
                mlFeatureProvider.clearControlSplitFeatures();
            }
        } catch (Exception e) {
            handleMLProfileInferenceThrowable(e, "Cannot clean ML profile inference resources.", true);
        }
    }

    /**
     * The ONNX Inferencer class is loaded into its own separate module layer. This lazy loading
     * holder loads the ONNX inferencer only when needed.
     */
    static class ONNXInferencerClassHolder {
        /**
         * Loading happens on first access to onnxInferencerClass, that is, on the first
         * createONNXInferencerInstance call; the result is kept, including null after a failure,
         * so later calls fail the same way.
         */
        private static Class<?> loadONNXInferencerClass() {
            // Uses the layout home/lib/svm/profile_inference/onnx, with "native" and "jar"
            // subdirectories.
            Path onnxBaseDir = BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("onnx");
            Path onnxNativePath = onnxBaseDir.resolve("native");
            // Points the ONNX runtime at the bundled native libraries; it is set before the
            // runtime class is looked up.
            System.setProperty("onnxruntime.native.path", String.valueOf(onnxNativePath));
            String moduleName = "com.oracle.svm.svm_enterprise_onnx_runtime";
            Path jar = onnxBaseDir.resolve("jar").resolve("svm-enterprise-onnx-runtime.jar");
            try {
                ModuleFinder finder = ModuleFinder.of(jar);
                // Resolves only this module, finding it first in the single jar, with the boot
                // configuration as the parent.
                Configuration configuration = ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), Collections.singleton(moduleName));
                // The layer's loader has Inferencer's loader as parent, so the runtime sees the
                // same Inferencer type and the cast in createONNXInferencerInstance can succeed.
                ModuleLayer.Controller controller = ModuleLayer.defineModulesWithOneLoader(configuration, List.of(ModuleLayer.boot()), Inferencer.class.getClassLoader());
                ModuleLayer layer = controller.layer();
                Module module = layer.findModule(moduleName).orElseThrow();
                // Native access is granted to the runtime module through a reflective call to the
                // controller method.
                Method enableNativeAccess = ReflectionUtil.lookupMethod(ModuleLayer.Controller.class, "enableNativeAccess", Module.class);
                enableNativeAccess.invoke(controller, module);
                ClassLoader loader = module.getClassLoader();
                ModuleSupport.accessModule(ModuleSupport.Access.EXPORT, module, ProfileInferenceFeature.class.getModule(), "com.oracle.svm.enterprise.hosted.ml.inferencer");
                return ReflectionUtil.lookupClass(false, "com.oracle.svm.enterprise.hosted.onnx.ONNXInferencer", loader);
            } catch (FindException | NoSuchElementException | ReflectiveOperationException e) {
                // Reported with verbose false: without assertions nothing is printed and null is
                // returned, which later surfaces as an InferenceException.
                handleMLProfileInferenceThrowable(e, "Cannot load module" + moduleName + " from: " + jar, false);
            }
            return null;
        }

        static Class<?> onnxInferencerClass = loadONNXInferencerClass();
    }

    /**
     * Needs an accessible no-argument constructor; a null class gives a NullPointerException,
     * which is wrapped so that callers only handle InferenceException.
     */
    public static Inferencer createONNXInferencerInstance() throws Inferencer.InferenceException {
        try {
            return (Inferencer) ONNXInferencerClassHolder.onnxInferencerClass.getDeclaredConstructor().newInstance();
        } catch (NullPointerException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new Inferencer.InferenceException("Cannot instantiate inference engine for profile inference.", e);
        }
    }

    /**
     * With assertions enabled every reported problem aborts the build; otherwise it warns only
     * when verbose and stays silent when not. For example, message "Invalid Inference" gives "ML
     * Profile Inference - Invalid Inference: " followed by the error's string form.
     */
    public static void handleMLProfileInferenceThrowable(Throwable error, String message, boolean verbose) {
        String errorMessage = "ML Profile Inference - " + message + ": " + error;
        if (Assertions.assertionsEnabled()) {
            throw VMError.shouldNotReachHere(errorMessage);
        }
        if (verbose) {
            LogUtils.warning(errorMessage);
        }
    }

    public static Path resolveModelPath(String modelName) {
        // For example, "xgboost" resolves to home/lib/svm/profile_inference/model/xgboost.
        return BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("model").resolve(modelName);
    }

    public static Path resolveCalLCountModelPath() {
        // Fixed path home/lib/svm/profile_inference/call_count/model, used to load the call-count
        // classifier.
        return BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("call_count").resolve("model");
    }
}
