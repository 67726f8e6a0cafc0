// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import com.oracle.svm.core.option.RuntimeOptionKey;

import jdk.graal.compiler.options.OptionKey;
import org.graalvm.collections.EconomicMap;

import com.oracle.svm.core.option.HostedOptionKey;

/** The builder's own options. */
public class SubstrateOptions {
    public static final HostedOptionKey<Boolean> StaticExecutable = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> SharedLibrary = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> SupportCompileInIsolates = new HostedOptionKey<>(false);

    /** Whether code is compiled at run time in isolates of its own. */
    public static boolean supportCompileInIsolates() {
        return SupportCompileInIsolates.getValue();
    }
    public static final HostedOptionKey<String> CompilerBackend = new HostedOptionKey<>("lir");
    public static final HostedOptionKey<String> Name = new HostedOptionKey<>("image");
    public static final HostedOptionKey<String> Path = new HostedOptionKey<>(".");
    public static final HostedOptionKey<com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue.Strings> TrackDynamicAccess = new HostedOptionKey<>(
                    com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter());
    public static final HostedOptionKey<Boolean> GraalOS = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> UseContainerSupport = new HostedOptionKey<>(true);
    /** Whether the image supports the Vector API. */
    public static final HostedOptionKey<Boolean> VectorAPISupport = new HostedOptionKey<>(false);
    /** The processor count the image assumes; -1 to ask the operating system. */
    public static final RuntimeOptionKey<Integer> ActiveProcessorCount = new RuntimeOptionKey<>(-1);
    public static final HostedOptionKey<com.oracle.svm.shared.option.ReplacingLocatableMultiOptionValue.DelimitedString> SupportedGCs = new HostedOptionKey<>(
                    com.oracle.svm.shared.option.ReplacingLocatableMultiOptionValue.DelimitedString.buildWithCommaDelimiter("serial"));
    public static final HostedOptionKey<Boolean> InternalSymbolsAreGlobal = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> IncludeNodeSourcePositions = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> SourceLevelDebug = new HostedOptionKey<>(false);
    /** The main class of the image. */
    public static final HostedOptionKey<String> Class = new HostedOptionKey<>("");

    /** The folder the image is written to. */
    public static java.nio.file.Path getImagePath() {
        return java.nio.file.Path.of(Path.getValue()).toAbsolutePath();
    }

    public static boolean useLLVMBackend() {
        return "llvm".equals(CompilerBackend.getValue());
    }

    /** Options not shown to users. */
    public static class ConcealedOptions {
        public static final RuntimeOptionKey<Integer> MaxJavaStackTraceDepth = new RuntimeOptionKey<>(1024);
        /** The physical memory the image assumes; 0 to ask the operating system. */
        public static final RuntimeOptionKey<Long> MaxRAM = new RuntimeOptionKey<>(0L);
        /** Whether the image keeps jvmstat performance data. */
        public static final RuntimeOptionKey<Boolean> UsePerfData = new RuntimeOptionKey<>(true);
        public static final HostedOptionKey<Boolean> SupportCompileInIsolates = new HostedOptionKey<>(false);
        public static final HostedOptionKey<Boolean> UseDedicatedVMOperationThread = new HostedOptionKey<>(false);
    }

    /** The C compiler the builder calls; null lets it look one up. */
    public static final HostedOptionKey<String> CCompilerPath = new HostedOptionKey<>(null);
    /** The folders of the static C libraries the image links against. */
    public static final HostedOptionKey<com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue.Paths> CLibraryPath = new HostedOptionKey<>(
                    com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter());
    public static final HostedOptionKey<Boolean> NoDirectRelocationsInText = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> StaticExecutableWithDynamicLibC = new HostedOptionKey<>(false);
    /** The C library the image is built for; null for the platform's own. */
    public static final HostedOptionKey<String> UseLibC = new HostedOptionKey<>(null);
    public static final HostedOptionKey<Boolean> AllowVMInternalThreads = new HostedOptionKey<>(true);

    private static java.util.function.BiConsumer<EconomicMap<OptionKey<?>, Object>, OptimizationLevel> optimizeLevelHandler;

    /** The newer form: the handler receives the new optimization level. */
    public static void setOptimizeValueUpdateHandler(java.util.function.BiConsumer<EconomicMap<OptionKey<?>, Object>, OptimizationLevel> handler) {
        optimizeLevelHandler = handler;
    }

    /** The serial collector is the image's unless another one is chosen. */
    public static boolean useSerialGC() {
        return UseSerialGC.getValue() && !UseEpsilonGC.getValue();
    }

    public static boolean useRistretto() {
        return false;
    }

    /** Derives other option values when an option with a level changes. */
    public interface LevelUpdateHandler {
        void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue);
    }

    private static LevelUpdateHandler optimizeHandler;
    private static LevelUpdateHandler debugInfoHandler = SubstrateOptions::defaultDebugInfoValueUpdateHandler;

    /** The older form: the handler receives the old and the new level. */
    public static void setOptimizeValueUpdateHandler(LevelUpdateHandler handler) {
        optimizeHandler = handler;
    }

    public static void setDebugInfoValueUpdateHandler(LevelUpdateHandler handler) {
        debugInfoHandler = handler;
    }

    /** The builder's own handling of a debug info level: the level is the option's value. */
    public static void defaultDebugInfoValueUpdateHandler(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
        values.put(GenerateDebugInfo, newValue);
    }

    /** The debug info level (-g); the handler set for it derives other options. */
    public static final HostedOptionKey<Integer> GenerateDebugInfo = new HostedOptionKey<>(0) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            debugInfoHandler.onValueUpdate(values, oldValue, newValue);
        }
    };

    public static final HostedOptionKey<Boolean> DeleteLocalSymbols = new HostedOptionKey<>(true);

    /** Keeps the frame pointer register for the frame pointer, so that tools can walk the stack. */
    public static final HostedOptionKey<Boolean> PreserveFramePointer = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> UseEpsilonGC = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> UseDedicatedVMOperationThread = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> UseReferenceHandlerThread = new HostedOptionKey<>(false);

    /** Run when a layered image is enabled; a plain build has no layers, so it is only kept. */
    private static java.util.function.Consumer<EconomicMap<OptionKey<?>, Object>> imageLayerEnabledHandler;
    private static java.util.function.Consumer<EconomicMap<OptionKey<?>, Object>> imageLayerCreateEnabledHandler;

    public static void setImageLayerEnabledHandler(java.util.function.Consumer<EconomicMap<OptionKey<?>, Object>> handler) {
        imageLayerEnabledHandler = handler;
    }

    public static void setImageLayerCreateEnabledHandler(java.util.function.Consumer<EconomicMap<OptionKey<?>, Object>> handler) {
        imageLayerCreateEnabledHandler = handler;
    }

    /** The builder's own part of optimizing for size; the options it turns off are not in this tree. */
    public static void configureOptimizeForCodeSize(EconomicMap<OptionKey<?>, Object> values, boolean disableLoopOptimizations, boolean disablePEA) {
    }

    /** Sets the builder's own options of an image optimized for size ({@code -Os}). */
    public static void configureOs(EconomicMap<OptionKey<?>, Object> values) {
    }

    public static void disable(OptionKey<Boolean> option, EconomicMap<OptionKey<?>, Object> values) {
        values.put(option, false);
    }

    public static void enable(OptionKey<Boolean> option, EconomicMap<OptionKey<?>, Object> values) {
        values.put(option, true);
    }

    public static boolean useEpsilonGC() {
        return UseEpsilonGC.getValue();
    }

    /**
     * Always false in this stub, whatever the options; the builder's reads the isolate options.
     */
    public static boolean shouldCompileInIsolates() {
        return false;
    }

    public static boolean useEconomyCompilerConfig() {
        return false;
    }

    /** The size of a memory page, the builder's machine's own. */
    public static int getPageSize() {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return ((sun.misc.Unsafe) f.get(null)).pageSize();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean useCodeSizeCompilerConfig() {
        return false;
    }

    /** Whether the image is built with G1: choosing it switches the serial and the epsilon collector off. */
    public static boolean useG1GC() {
        return !UseSerialGC.getValue() && !UseEpsilonGC.getValue();
    }

    /** The folder the build's reports are written to. */
    public static java.nio.file.Path reportsPath() {
        return getImagePath().resolve("reports");
    }

    /**
     * Always false in this stub; the builder's reads its option for the foreign function API.
     */
    public static boolean isForeignAPIEnabled() {
        return false;
    }

    public static final HostedOptionKey<String> Optimize = new HostedOptionKey<>("2");

    /** Whether the Optimize option names the highest level. */
    public static boolean isMaximumOptimizationLevel() {
        return optimizationLevel() == OptimizationLevel.O3;
    }

    /** The level the Optimize option names. */
    public static OptimizationLevel optimizationLevel() {
        return switch (Optimize.getValue()) {
            case "0" -> OptimizationLevel.O0;
            case "1" -> OptimizationLevel.O1;
            case "3" -> OptimizationLevel.O3;
            case "b" -> OptimizationLevel.BUILD_TIME;
            case "s" -> OptimizationLevel.SIZE;
            default -> OptimizationLevel.O2;
        };
    }

    public enum OptimizationLevel {
        O0,
        O1,
        O2,
        O3,
        BUILD_TIME,
        SIZE;

        public boolean isOneOf(OptimizationLevel... levels) {
            return java.util.Arrays.asList(levels).contains(this);
        }

        /** The value of the Optimize option that names this level. */
        public Object getOptionSwitch() {
            return switch (this) {
                case O0 -> "0";
                case O1 -> "1";
                case O2 -> "2";
                case O3 -> "3";
                case BUILD_TIME -> "b";
                case SIZE -> "s";
            };
        }
    }

    public static class GCGroup {
    }
    public static final HostedOptionKey<Boolean> UseImagebuildDebugSections = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> UseSerialGC = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> MultiThreaded = new HostedOptionKey<>(true);
    /** A reference handler processes the references the collector found. */
    public static final HostedOptionKey<Boolean> AutomaticReferenceHandling = new HostedOptionKey<>(true);
    /** The heap's address space starts with a protected region, so null is never an object. */
    public static final HostedOptionKey<Boolean> UseNullRegion = new HostedOptionKey<>(true);
    /** The image holds the metadata of all its methods, not only of those used reflectively. */
    public static final HostedOptionKey<Boolean> IncludeMethodData = new HostedOptionKey<>(false);
    /** Trivial methods are inlined before the image is compiled. */
    public static final HostedOptionKey<Boolean> AOTTrivialInline = new HostedOptionKey<>(true);
    /** The image installs handlers that run the shutdown hooks when it is told to exit. */
    public static final HostedOptionKey<Boolean> InstallExitHandlers = new HostedOptionKey<>(false);
    public static final HostedOptionKey<String> APIFunctionPrefix = new HostedOptionKey<>("graal_");

    /** Each isolate gets its own heap, so images can have several isolates. */
    public static final HostedOptionKey<Boolean> SpawnIsolates = new HostedOptionKey<>(true);
    /** Support for the Java Native Interface. */
    public static final HostedOptionKey<Boolean> JNI = new HostedOptionKey<>(true);

    /** The distance in bytes between prefetches of the memory ahead of an allocation. */
    public static final RuntimeOptionKey<Integer> AllocatePrefetchStepSize = new RuntimeOptionKey<>(64);

    /** The base layers an image layer is built on. */
    public static final HostedOptionKey<String> LayerUse = new HostedOptionKey<>("");

    /** Whether hubs use the layout of a closed type world, where all types are known at build time. */
    public static final HostedOptionKey<Boolean> ClosedTypeWorldHubLayout = new HostedOptionKey<>(true);

    public static boolean useClosedTypeWorldHubLayout() {
        return ClosedTypeWorldHubLayout.getValue();
    }

    /** The folder of the image the options name. */
    public static java.nio.file.Path getImagePath(jdk.graal.compiler.options.OptionValues options) {
        return java.nio.file.Path.of(Path.getValue(options)).toAbsolutePath();
    }

    /** What the image keeps of the named classes, packages and modules for reflection ("all", "module=...", "package=..."). */
    public static final HostedOptionKey<com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue.Strings> Preserve = new HostedOptionKey<>(
                    com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter());
}
