/*
 * Wires ML profile inference into the native image build as an automatically registered feature.
 * Hosted options choose graph feature extraction, profile inference or both, and the static
 * predicates combine them with the optimization level and host platform. afterAnalysis saves the
 * JDK logging properties. beforeCompilation registers a GraphFeatureProvider singleton, loads the
 * dataset encoders and two ONNX sessions into an OnnxRuntimeModel singleton, then puts the logging
 * properties back. afterCompilation cleans up the model and afterHeapLayout finishes the provider.
 * Load failures go through reportError and are not rethrown when assertions are off.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtLoggingLevel;
import ai.onnxruntime.OrtSession;

import com.oracle.graal.compiler.enterprise.ml.features.preprocessing.FeaturePreprocessor;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.preprocessing.OnnxPreprocessor;
import com.oracle.svm.enterprise.hosted.ml.models.OnnxRuntimeModel;
import com.oracle.svm.util.ReflectionUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.home.HomeFinder;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.util.json.JSONParser;
import org.graalvm.util.json.JSONParserException;

@AutomaticallyRegisteredFeature
public class a implements InternalFeature {

    /**
     * Hosted options of the ML profile inference.
     */
    public static class ProfileInferenceOptions {
        /**
         * Turning extraction on forces node source position tracking on and profile inference off;
         * turning it off leaves the other options unchanged.
         */
        public static final HostedOptionKey<Boolean> MLGraphFeaturesExtraction = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                updateDependentOptions(map, (Boolean) oldValue, (Boolean) newValue);
            }

            protected void updateDependentOptions(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue) {
                    GraalOptions.TrackNodeSourcePosition.update(values, true);
                    MLProfileInference.update(values, false);
                }
            }
        };
        /**
         * On by default, but isProfileInferenceEnabled also requires optimization level O2, so
         * other levels skip inference.
         */
        public static final HostedOptionKey<Boolean> MLProfileInference = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Boolean> ClampMLInferredProfiles = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Boolean> MLProfileInferenceGuards = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Double> GuardMinLoopProbability = new HostedOptionKey<>(0.2);

        public static final HostedOptionKey<Double> GuardMaxCondExitProbability = new HostedOptionKey<>(0.8);

        public static final HostedOptionKey<Double> GuardMinCondEstimatedAssembly = new HostedOptionKey<>(50.0);
    }

    public static boolean isPlatformSupported() {
        // Linux AMD64, Linux AArch64 and Windows AMD64 are accepted outright, and Darwin AMD64
        // only on macOS 10.15 or newer; on any other platform extraction and inference are both
        // off.
        return Stream.of(Platform.LINUX_AMD64.class, Platform.LINUX_AARCH64.class, Platform.WINDOWS_AMD64.class)
                .anyMatch(Platform::includedIn) ||
                (Platform.includedIn(Platform.DARWIN_AMD64.class) && isMacOsVersionAtLeast("macOS", 10, 15));
    }

    /**
     * os.name is stripped of whitespace and lowercased before the match, so "Mac OS X" becomes
     * "macosx", which contains "macos". The first two dot parts of os.version are then compared:
     * 10.14.6 gives x=10 and y=14, which fails against 10.15, while 11.2 passes on x alone.
     */
    private static boolean isMacOsVersionAtLeast(String os, int versionX, int versionY) {
        var name = System.getProperty("os.name");
        String[] versions = System.getProperty("os.version").split("\\.");
        int x = Integer.parseInt(versions[0]);
        int y = Integer.parseInt(versions[1]);
        return name.replaceAll("\\s", "").toLowerCase().contains(os.toLowerCase()) &&
                (x > versionX || (x == versionX && y >= versionY));
    }

    private static boolean isProfileInferenceEnabled() {
        return ProfileInferenceOptions.MLProfileInference.getValue() && (SubstrateOptions.optimizationLevel() == SubstrateOptions.OptimizationLevel.O2);
    }

    public static boolean isGraphInferenceEnabled() {
        // True when extraction is requested or inference is enabled, so the feature provider
        // exists for either use; for example, extraction on at O1 still returns true on a
        // supported platform.
        return ((ProfileInferenceOptions.MLGraphFeaturesExtraction.getValue() || isProfileInferenceEnabled()) && isPlatformSupported());
    }

    public static boolean isGraphFeaturesExtractionEnabled() {
        return ProfileInferenceOptions.MLGraphFeaturesExtraction.getValue() && isPlatformSupported();
    }

    public static boolean isProfileInferenceActive() {
        return isProfileInferenceEnabled() && isPlatformSupported();
    }

    /**
     * The singleton is added only at the end of loadInferenceModel, so this is true only after a
     * load that did not fail.
     */
    public static boolean hasInferenceModel() {
        return ImageSingletons.contains(OnnxRuntimeModel.class);
    }

    /**
     * Reflective handles on LogManager's static manager and its props field, plus the saved props
     * object; they are set in afterAnalysis and stay null while inference is inactive.
     */
    private Field logManagerField;
    private Field logPropsField;
    private Properties savedLogProperties;

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // Same condition that guards the restore in beforeCompilation, so the fields are set
        // whenever that restore reads them.
        if (isProfileInferenceActive()) {
            try {
                // Save the java log state so that it can be restored after the models are loaded.
                final Class<?> logManagerClass = ReflectionUtil.lookupClass(false, "java.util.logging.LogManager");
                this.logManagerField = ReflectionUtil.lookupField(logManagerClass, "manager");
                this.logPropsField = ReflectionUtil.lookupField(logManagerClass, "props");
                // The saved value is the Properties object itself, not a copy, so the restore puts
                // this object back in the field but does not undo changes made to it in place.
                this.savedLogProperties = ((Properties) logPropsField.get(logManagerField.get(null)));
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Can not access the java log manager.\n");
            }
        }
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        if (isGraphInferenceEnabled()) {
            // Added independently of the model load, so it exists even if loading fails;
            // afterHeapLayout looks it up under the same condition.
            ImageSingletons.add(GraphFeatureProvider.class, new GraphFeatureProvider());
        }
        if (isProfileInferenceActive()) {
            // Model files are read from lib/svm/profile_inference_model under the GraalVM home
            // folder.
            final var cfgPath = HomeFinder.getInstance().getHomeFolder().resolve("lib").resolve("svm").resolve("profile_inference_model");
            try {
                // All three files are checked before any ONNX session is created, so a missing
                // file fails before the runtime is used.
                final var datasetPath = resolveConfigFile(cfgPath, "dataset.config");
                final var preprocessingPath = resolveConfigFile(cfgPath, "preprocessing.onnx");
                final var modelPath = resolveConfigFile(cfgPath, "model.onnx");
                loadInferenceModel(datasetPath, preprocessingPath, modelPath);
            } catch (FileNotFoundException e) {
                reportError(e, "Invalid Configuration File", true);
            } catch (IOException e) {
                reportError(e, "Invalid Inference Configuration File IO", true);
            } catch (JSONParserException e) {
                reportError(e, "Invalid JSON Configuration", true);
            } catch (OrtException e) {
                reportError(e, "ONNX Inference Error", true);
            } catch (UnsatisfiedLinkError e) {
                reportError(e, "Missing Inference Library", true);
            } catch (Exception e) {
                reportError(e, "General Inference Exception", true);
            }

            // Runs after a successful load and also after a failure that reportError only
            // reported.
            try {
                // Restore the saved java log state.
                logPropsField.set(logManagerField.get(null), this.savedLogProperties);
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Can not access the java log manager.\n");
            }
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // Calls clean only if the model was loaded; a failure is reported and not rethrown when
        // assertions are off.
        if (a.hasInferenceModel()) {
            try {
                ((OnnxRuntimeModel) ImageSingletons.lookup(OnnxRuntimeModel.class)).clean();
            } catch (Exception e) {
                reportError(e, "Can not close the ONNX ML model inference session", true);
            }
        }
    }

    @Override
    public void afterHeapLayout(AfterHeapLayoutAccess access) {
        if (isGraphInferenceEnabled()) {
            ((GraphFeatureProvider) ImageSingletons.lookup(GraphFeatureProvider.class)).finish();
        }
    }

    private static Path resolveConfigFile(Path configRoot, String filename) throws IOException {
        // Existence is checked before readability so that each case raises its own exception type
        // and message.
        final var path = Path.of(String.valueOf(configRoot), filename);
        if (!Files.exists(path)) {
            throw new FileNotFoundException(String.format(
                    "Profile inference ML model configuration file %s not found. Check if the file is at the specified path.", path));
        }
        if (!Files.isReadable(path)) {
            throw new IOException(String.format(
                    "Profile inference ML model configuration file %s cannot be read. Check if you have read permissions for the file.", path));
        }
        return path;
    }

    private static void loadInferenceModel(Path datasetPath, Path preprocessingPath, Path modelPath)
            throws JSONParserException, IOException, OrtException, UnsatisfiedLinkError {
        // Arguments are evaluated left to right: the encoders are parsed, then the preprocessor
        // session is created, then the model session; the singleton is added only after all three
        // succeed.
        final OnnxRuntimeModel profileInferenceModel = createInferenceModel(
                modelPath,
                parseEncoders(datasetPath),
                createPreprocessor(preprocessingPath));
        ImageSingletons.add(OnnxRuntimeModel.class, profileInferenceModel);
    }

    private static EconomicMap<String, List<String>> parseEncoders(Path datasetConfigPath) throws JSONParserException, IOException {
        EconomicMap<String, List<String>> encoders;
        final var fileReader = new FileReader(datasetConfigPath.toString());
        // The top level must be a JSON object whose encoders entry is itself an object, or a
        // JSONParserException names the bad value or file. With assertions off, a missing encoders
        // key reaches the inner else branch with null in the message. The entry's lists are taken
        // unchecked as lists of strings.
        if (new JSONParser(fileReader).parse() instanceof EconomicMap map) {
            assert map.containsKey("encoders");
            if (map.get("encoders") instanceof EconomicMap result) {
                encoders = result;
            } else {
                throw new JSONParserException("Invalid ML profile inference dataset encoders: " + map.get("encoders"));
            }
        } else {
            throw new JSONParserException("Invalid ML profile inference dataset configuration json file: " + datasetConfigPath);
        }
        return encoders;
    }

    private static FeaturePreprocessor createPreprocessor(Path session_path)
            throws UnsatisfiedLinkError, OrtException {
        // Uses the shared ORT environment with basic graph optimization, fatal-only logging and
        // one thread each for inter-op and intra-op work.
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        var options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_FATAL);
        options.setInterOpNumThreads(1);
        options.setIntraOpNumThreads(1);
        var session = environment.createSession(String.valueOf(session_path), options);
        return new OnnxPreprocessor(environment, session);
    }

    private static OnnxRuntimeModel createInferenceModel(Path session_path, EconomicMap<String, List<String>> encoders,
                                                              FeaturePreprocessor preprocessor)
            throws UnsatisfiedLinkError, OrtException {
        // Same environment and session settings as createPreprocessor; the model receives the
        // encoders and the preprocessor along with its own session.
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        var options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_FATAL);
        options.setInterOpNumThreads(1);
        options.setIntraOpNumThreads(1);
        var session = environment.createSession(String.valueOf(session_path), options);
        return new OnnxRuntimeModel(encoders, preprocessor, environment, session);
    }

    /**
     * With assertions enabled every reported error aborts the build. Otherwise the message becomes
     * a warning on standard error when handledBuildTimeError is true, and is dropped when it is
     * false; every caller here passes true.
     */
    public static void reportError(Throwable cause, String message, boolean handledBuildTimeError) {
        final var errMessage = "ML Profile Inference - " + message + ": " + cause;
        if (Assertions.assertionsEnabled()) {
            throw VMError.shouldNotReachHere(errMessage);
        }
        if (handledBuildTimeError) {
            System.err.println("WARNING: " + errMessage);
        }
    }
}
