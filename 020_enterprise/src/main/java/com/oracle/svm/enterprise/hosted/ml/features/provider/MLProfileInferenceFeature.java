/*
 * Decides from hosted options, optimization level and host platform whether to extract graph
 * features and whether to run ML profile inference, then drives setup and teardown across
 * image-build phases. afterRegistration aborts when inference is on but java.logging is
 * unavailable. afterAnalysis saves the LogManager properties that beforeCompilation restores after
 * loading the model, so these two phases share the three reflective fields. beforeCompilation
 * builds an inferencer from the ONNX runtime jar, loads a GNN or XGBoost model and registers it as
 * a singleton. afterCompilation closes that model and writes the comparison log, and
 * afterHeapLayout finishes the node feature provider.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.svm.core.BuildDirectoryProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.logging.ProfileComparisonLogger;
import com.oracle.svm.enterprise.hosted.ml.models.BlockProfileInferenceModel;
import com.oracle.svm.enterprise.hosted.ml.models.OnnxProfileInferenceModel;
import com.oracle.svm.enterprise.hosted.ml.models.ProfileInferenceModel;
import com.oracle.svm.util.LogUtils;
import com.oracle.svm.shared.util.ModuleSupport;
import com.oracle.svm.util.ReflectionUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.module.FindException;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.serviceprovider.JavaVersionUtil;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;

/**
 * Sets up machine-learning-based profile inference and graph feature extraction for the image build.
 */
@AutomaticallyRegisteredFeature
public class MLProfileInferenceFeature implements InternalFeature {
    /**
     * Set in afterAnalysis and read in beforeCompilation, only when ML inference is enabled.
     */
    private Field managerField;
    private Field propsField;
    private Properties savedProperties;

    public static class MLOptions {
        public static final HostedOptionKey<Boolean> MLProfileInference = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Boolean> MLProfileInferenceUseGNNModel = new HostedOptionKey<>(false);

        /**
         * Turning graph feature extraction on also enables node source position tracking and
         * switches profile inference off.
         */
        public static final HostedOptionKey<Boolean> MLGraphFeaturesExtraction = new HostedOptionKey<>(false) {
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

        public static final HostedOptionKey<Double> GuardMinCondEstimatedAssembly = new HostedOptionKey<>(50.);

        /**
         * The value is a file path; afterCompilation writes the profile comparison CSV there.
         */
        public static final HostedOptionKey<String> LogMLInference = new HostedOptionKey<>(null) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, String oldValue, String newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue != null) {
                    LogUtils.warning("Building the image in ML logging mode involves collecting ML-inferred and dynamically " +
                            "gathered profiles, allowing the ML model to overwrite dynamically collected profiles. This is the" +
                            " debug flag only and it should not be used in production.");
                }
            }
        };
    }

    /**
     * Records whether the boot layer has java.logging; when it does, this module is also given
     * read access to it.
     */
    private static final boolean loggingModuleAvailable;

    static {
        Optional<Module> module = ModuleLayer.boot().findModule("java.logging");
        if (module.isPresent()) {
            MLProfileInferenceFeature.class.getModule().addReads(module.get());
        }
        loggingModuleAvailable = module.isPresent();
    }

    /**
     * Linux and Windows hosts on the listed architectures qualify outright; macOS additionally
     * needs version 10.15 or newer.
     */
    public static boolean isSupportedPlatform() {
        return Stream.of(Platform.LINUX_AMD64.class, Platform.LINUX_AARCH64.class, Platform.WINDOWS_AMD64.class).anyMatch(Platform::includedIn) ||
                (Stream.of(Platform.DARWIN_AMD64.class, Platform.DARWIN_AARCH64.class).anyMatch(Platform::includedIn) && isOsVersionAtLeast("macOS", 10, 15));
    }

    /**
     * os.name has whitespace removed before matching, so "Mac OS X" becomes "macosx" and contains
     * "macos". For os.version "10.15.7", major 10 and minor 15 pass; for "11.0", major 11 > 10
     * passes. A version string without a dot makes the osVersion[1] lookup throw.
     */
    private static boolean isOsVersionAtLeast(String name, int major, int minor) {
        String osname = System.getProperty("os.name").replaceAll("\\s", "");
        String[] osVersion = System.getProperty("os.version").split("\\.");
        int osMajor = Integer.parseInt(osVersion[0]);
        int osMinor = Integer.parseInt(osVersion[1]);
        return osname.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)) && (osMajor > major || (osMajor == major && osMinor >= minor));
    }

    /**
     * An explicit setting always wins; otherwise inference is on only at optimization levels O2
     * and O3.
     */
    private static boolean isProfileInferenceEnabled() {
        return MLOptions.MLProfileInference.hasBeenSet() ? MLOptions.MLProfileInference.getValue()
                : SubstrateOptions.optimizationLevel().isOneOf(SubstrateOptions.OptimizationLevel.O2, SubstrateOptions.OptimizationLevel.O3);
    }

    /**
     * Node features are needed both for graph feature extraction and as model input for inference.
     */
    public static boolean isFeatureExtractionEnabled() {
        return (MLOptions.MLGraphFeaturesExtraction.getValue() || isProfileInferenceEnabled()) && isSupportedPlatform();
    }

    /**
     * An explicit setting always wins; otherwise the GNN model is chosen only at O3, and the
     * XGBoost model at every other level.
     */
    public static boolean useGnnModel() {
        if (MLOptions.MLProfileInferenceUseGNNModel.hasBeenSet()) {
            return MLOptions.MLProfileInferenceUseGNNModel.getValue();
        }

        return SubstrateOptions.optimizationLevel().equals(SubstrateOptions.OptimizationLevel.O3);
    }

    public static boolean isGraphFeaturesExtractionEnabled() {
        return MLOptions.MLGraphFeaturesExtraction.getValue() && isSupportedPlatform();
    }

    public static boolean isMLInferenceEnabled() {
        return isProfileInferenceEnabled() && isSupportedPlatform();
    }

    public static boolean isMLLoggingEnabled() {
        return isMLInferenceEnabled() && MLOptions.LogMLInference.getValue() != null;
    }

    /**
     * True only after beforeCompilation has successfully registered a model.
     */
    public static boolean hasInferenceModel() {
        return ImageSingletons.contains(ProfileInferenceModel.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Checked this early so the build fails before analysis rather than at model loading.
        if (isMLInferenceEnabled() && !loggingModuleAvailable) {
            throw UserError.abort(
                    "Machine-learning-based profile inference is enabled but the required java.logging module is unavailable. " +
                            "ML profile inference can be disabled with " +
                            SubstrateOptionsParser.commandArgument(MLOptions.MLProfileInference, "-") + " or by using " +
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.Optimize, "1"));
        }
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        if (isMLInferenceEnabled()) {
            try {
                // Save the log manager's properties so they can be restored after the model is loaded
                Class<?> manager = ReflectionUtil.lookupClass(false, "java.util.logging.LogManager");
                // manager is a static field, so it is read with a null receiver below.
                managerField = ReflectionUtil.lookupField(manager, "manager");
                propsField = ReflectionUtil.lookupField(manager, "props");
                savedProperties = (Properties) propsField.get(managerField.get(null));

            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Can not access the java log manager.\n");
            }
        }
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        if (isFeatureExtractionEnabled()) {
            // Registered before model loading so the provider exists even if loading fails;
            // afterHeapLayout looks it up under the same condition.
            ImageSingletons.add(NodeFeatureProvider.class, new NodeFeatureProvider());
        }

        if (isMLInferenceEnabled()) {
            try {
                Inferencer inferencer = createInferencer();
                ProfileInferenceModel model;
                /*
                 * MLInference is currently supported only for Xgboost Tree models and GNN models.
                 */
                if (useGnnModel()) {
                    model = BlockProfileInferenceModel.loadModel(modelPath("gnn"), inferencer);
                } else {
                    model = OnnxProfileInferenceModel.loadModel(modelPath("xgboost"), inferencer);
                }
                // Reached only when loading succeeds; on failure no model is registered, and
                // afterCompilation skips closing because hasInferenceModel is false.
                ImageSingletons.add(ProfileInferenceModel.class, model);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // it gets its own message.
                reportInferenceIssue(e, "Invalid Configuration File", true);
            } catch (IOException e) {
                reportInferenceIssue(e, "Invalid Inference Configuration File IO", true);
            } catch (JsonParserException e) {
                reportInferenceIssue(e, "Invalid JSON Configuration", true);
            } catch (Inferencer.InferenceException e) {
                reportInferenceIssue(e, "Invalid Inference", true);
            } catch (UnsatisfiedLinkError e) {
                reportInferenceIssue(e, "Missing Inference Library", true);
            } catch (Exception e) {
                reportInferenceIssue(e, "General Inference Exception", true);
            }

            // Runs whether or not model loading succeeded, putting back the properties captured in
            // afterAnalysis.
            try {
                // Restore the log manager's saved properties
                propsField.set(managerField.get(null), savedProperties);
            } catch (IllegalAccessException e) {
                throw VMError.shouldNotReachHere("Can not access the java log manager.\n");
            }
        }

        if (isMLLoggingEnabled()) {
            ProfileComparisonLogger.initialize();
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // Closes the model's inference resources once compilation no longer needs profiles.
        if (hasInferenceModel()) {
            try {
                ImageSingletons.lookup(ProfileInferenceModel.class).close();
            } catch (Exception e) {
                reportInferenceIssue(e, "Can not close the ONNX ML model inference session", true);
            }
        }

        if (isMLLoggingEnabled()) {
            // Relative paths are resolved against the build process's working directory.
            ProfileComparisonLogger.writeCsv(Paths.get(MLOptions.LogMLInference.getValue()).toAbsolutePath());
            ProfileComparisonLogger.clear();
        }
    }

    @Override
    public void afterHeapLayout(AfterHeapLayoutAccess access) {
        if (isFeatureExtractionEnabled()) {
            // Same condition as the registration in beforeCompilation, so the lookup finds the
            // provider.
            ImageSingletons.lookup(NodeFeatureProvider.class).finish();
        }
    }

    /** Loads the ONNX inferencer class from the runtime jar shipped in the GraalVM home. */
    static class InferencerLoader {
        /**
         * Returns null on failure, after reporting the failure without a warning; in that case
         * createInferencer fails with an InferenceException.
         */
        private static Class<?> loadInferencerClass() {
            Path pgoDir = BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("onnx");
            // Set before the class is loaded, so the runtime can find its native libraries under
            // the native directory.
            System.setProperty("onnxruntime.native.path", String.valueOf(pgoDir.resolve("native")));
            String moduleName = "com.oracle.svm.svm_enterprise_onnx_runtime";

            Path onnxJarPath = pgoDir.resolve("jar").resolve("svm-enterprise-onnx-runtime.jar");

            try {
                ClassLoader classLoader;
                if (ModuleSupport.modulePathBuild) {
                    ModuleFinder finder = ModuleFinder.of(onnxJarPath);
                    // Resolves the jar's module against the boot configuration into a new layer.
                    // Its loader's parent is the loader of Inferencer, so ONNXInferencer can see
                    // the Inferencer type it is cast to.
                    ModuleLayer.Controller controller = ModuleLayer.defineModulesWithOneLoader(
                            ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), Collections.singleton(moduleName)),
                            List.of(ModuleLayer.boot()),
                            Inferencer.class.getClassLoader());

                    Module onnxModule = controller.layer().findModule(moduleName).orElseThrow();
                    // Called reflectively because enableNativeAccess exists only on newer JDKs; it
                    // is skipped on 21 and older.
                    if (JavaVersionUtil.JAVA_SPEC > 21) {
                        ReflectionUtil.lookupMethod(ModuleLayer.Controller.class, "enableNativeAccess", Module.class).invoke(controller, onnxModule);
                    }

                    classLoader = onnxModule.getClassLoader();
                    // Grants the export of the inferencer package between the ONNX runtime module
                    // and this feature's module.
                    ModuleSupport.accessModule(ModuleSupport.Access.EXPORT, onnxModule, MLProfileInferenceFeature.class.getModule(), "com.oracle.svm.enterprise.hosted.ml.inferencer");
                } else {
                    // On a class path build, the jar is loaded by a plain URLClassLoader.
                    classLoader = new URLClassLoader(new URL[]{onnxJarPath.toUri().toURL()});
                }
                return ReflectionUtil.lookupClass(false, "com.oracle.svm.enterprise.hosted.onnx.ONNXInferencer", classLoader);
            } catch (MalformedURLException | FindException | NoSuchElementException | ReflectiveOperationException e) {
                reportInferenceIssue(e, "Cannot load module " + moduleName + " from: " + onnxJarPath, false);
            }
            return null;
        }

        /**
         * Holder idiom: the jar is loaded once, on first access to InferencerLoader, which happens
         * in createInferencer.
         */
        static Class<?> inferencerClass = loadInferencerClass();
    }

    public static Inferencer createInferencer() throws Inferencer.InferenceException {
        try {
            // A null inferencerClass raises a NullPointerException here, which is wrapped like the
            // reflective failures.
            return (Inferencer) InferencerLoader.inferencerClass.getDeclaredConstructor().newInstance();
        } catch (NullPointerException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new Inferencer.InferenceException("Can not instantiate inference engine for profile inference.", e);
        }
    }

    /**
     * With assertions enabled, any issue aborts the build; otherwise it is logged as a warning
     * only if shouldWarn is set, and the caller continues.
     */
    public static void reportInferenceIssue(Throwable e, String message, boolean shouldWarn) {
        String formattedMessage = "ML Profile Inference - " + message + ": " + e;
        if (Assertions.assertionsEnabled()) {
            throw VMError.shouldNotReachHere(formattedMessage);
        }
        if (shouldWarn) {
            LogUtils.warning(formattedMessage);
        }
    }

    /**
     * Resolves to lib/svm/profile_inference/model/<name> under the GraalVM home, where name is
     * "gnn" or "xgboost".
     */
    private static Path modelPath(String name) {
        return BuildDirectoryProvider.singleton().getHome().resolve("lib").resolve("svm").resolve("profile_inference").resolve("model").resolve(name);
    }

}
