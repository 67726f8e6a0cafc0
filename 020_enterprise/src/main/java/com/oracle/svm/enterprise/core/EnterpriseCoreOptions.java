/*
 * Declares hosted and runtime option keys for the image build and wires how setting one option
 * rewrites others in the same option map. A static initializer registers callbacks with
 * SubstrateOptions for optimization-level and image-layer changes. Several keys override
 * onValueUpdate to adjust dependent entries: the supported GC list, string substitutions, libc and
 * toolchain settings for GraalOS, and points-to tracking. Validator lambdas abort the build on
 * incompatible combinations. applyDefaults turns off a fixed set of compiler phases and is
 * triggered by the SIZE optimization level. Small predicates combine several keys into single
 * decisions such as whether compressed references are in use.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLowTier;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterprisePartialUnrollPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopInversionPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopRotationPhase;
import com.oracle.graal.phases.preciseinline.PartialRedundancySchedulePhase;
import com.oracle.graal.pointsto.api.PointstoOptions;
import com.oracle.graal.vector.phases.ConditionalMoveOptimizationPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.BundleMember;
import com.oracle.svm.core.option.GCOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.ReplacingLocatableMultiOptionValue;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.hosted.image.CCLinkerInvocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class EnterpriseCoreOptions {

    /**
     * On by default, but the optimization-level handler below rewrites it so it stays true only at
     * O2 or O3, and layered-image creation forces it off.
     */
    public static final HostedOptionKey<Boolean> AOTPriorityInline = new HostedOptionKey<>(true);

    /**
     * Enabled by default; the image-layer handler in the static initializer turns this check and
     * SafepointCheckInEpilogue off whenever layered images are enabled.
     */
    public static final HostedOptionKey<Boolean> StackOverflowCheckInPrologue = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> SafepointCheckInEpilogue = new HostedOptionKey<>(true);

    static {
        // The handler's first parameter is the option map being built, despite its name; it is
        // passed straight to update and applyDefaults. For example, level O1 sets
        // AOTPriorityInline to false without touching any other option, while SIZE sets it to
        // false and also runs applyDefaults.
        SubstrateOptions.setOptimizeValueUpdateHandler((optionKey, value) -> {
            SubstrateOptions.OptimizationLevel level = (SubstrateOptions.OptimizationLevel) value;
            AOTPriorityInline.update(optionKey, level.isOneOf(SubstrateOptions.OptimizationLevel.O2, SubstrateOptions.OptimizationLevel.O3));
            if (level == SubstrateOptions.OptimizationLevel.SIZE) {
                // Passes false for onGuest, so the non-guest branch of disableOptimizationPhases
                // disables the Vectorization intrinsics option rather than VectorizeLoops.
                applyDefaults(optionKey, false);
            }
        });

        SubstrateOptions.setImageLayerEnabledHandler((optionValues) -> {
            StackOverflowCheckInPrologue.update(optionValues, false);
            SafepointCheckInEpilogue.update(optionValues, false);
        });

        SubstrateOptions.setImageLayerCreateEnabledHandler((optionValues) -> {
            // Only priority inlining is dropped when creating a layer; the prologue and epilogue
            // checks are handled by the broader layer-enabled handler above.
            AOTPriorityInline.update(optionValues, false);
        });
    }

    /**
     * Maps the G1 API flag onto the SupportedGCs list so the two options stay consistent.
     */
    public static class G1GcOptions {

        @APIOption(name = "G1", group = SubstrateOptions.GCGroup.class, customHelp = "G1 garbage collector") //
        public static final HostedOptionKey<Boolean> UseG1GC = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updateSupportedGCs(values, oldValue, newValue);
            }

            private void updateSupportedGCs(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Enabling G1 replaces the whole SupportedGCs value with a list holding only G1,
                // discarding any collectors set earlier. Disabling it clears the list, but only if
                // the current value is a DelimitedString that contains G1. Any other value is left
                // alone, so turning G1 off never removes another collector's entry.
                if (newValue) {
                    SubstrateOptions.SupportedGCs.update(values, ReplacingLocatableMultiOptionValue.DelimitedString.buildWithCommaDelimiter(GCOptionValue.G1.getValue()));
                } else if (values.get(SubstrateOptions.SupportedGCs) instanceof ReplacingLocatableMultiOptionValue.DelimitedString supportedGCs && supportedGCs.contains(GCOptionValue.G1.getValue())) {
                    SubstrateOptions.SupportedGCs.update(values, ReplacingLocatableMultiOptionValue.DelimitedString.buildWithCommaDelimiter());
                }
            }
        };
    }

    /**
     * Runs three steps in order on the given map: OS configuration, then disabling the phase
     * options, then enabling aggressive conditional moves. Because the last step runs after the
     * phase options are cleared, CMoveALot ends up on.
     */
    public static void applyDefaults(EconomicMap<OptionKey<?>, Object> values, boolean onGuest) {
        SubstrateOptions.configureOs(values);
        disableOptimizationPhases(values, onGuest);
        enableConditionalMoves(values);
    }

    private static void enableConditionalMoves(EconomicMap<OptionKey<?>, Object> values) {
        SubstrateOptions.enable(ConditionalMoveOptimizationPhase.Options.CMoveALot, values);
    }

    /**
     * Each call clears one phase option in the map. The onGuest flag only decides which
     * vectorization switch is turned off: VectorizeLoops when true, the Vectorization intrinsics
     * option otherwise. AOTPriorityInline is cleared here as well, matching what the SIZE handler
     * already did to it.
     */
    private static void disableOptimizationPhases(EconomicMap<OptionKey<?>, Object> values, boolean onGuest) {
        SubstrateOptions.disable(EnterpriseHighTier.Options.OptDuplication, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.OptPullThroughPhi, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.EarlyExpandCheckCast, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.LoopBoundOptimizationPhase, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.EnterpriseExactIVOpt, values);

        SubstrateOptions.disable(LoopInversionPhase.Options.LoopInversion, values);

        SubstrateOptions.disable(EnterprisePartialUnrollPhase.Options.EnterprisePartialUnroll, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.FullUnrollAsPEACleanup, values);
        SubstrateOptions.disable(LoopRotationPhase.Options.LoopRotation, values);

        SubstrateOptions.disable(EnterpriseMidTier.Options.StripMineNonCountedLoops, values);
        SubstrateOptions.disable(EnterpriseMidTier.Options.StripMineCountedLoops, values);
        if (onGuest) {
            SubstrateOptions.disable(LoopVectorizationPhase.Options.VectorizeLoops, values);
        } else {
            SubstrateOptions.disable(com.oracle.graal.vector.replacements.VectorIntrinsics.Options.Vectorization, values);
        }

        SubstrateOptions.disable(EnterpriseMidTier.Options.OptimisticAliasingAnalysis, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.EnterpriseEarlyInversionGVN, values);

        SubstrateOptions.disable(GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplication, values);

        SubstrateOptions.disable(EnterpriseMidTier.Options.OptExactArithmetic, values);
        SubstrateOptions.disable(EnterpriseLowTier.Options.BreakChainedPhis, values);
        SubstrateOptions.disable(EnterpriseLowTier.Options.MinifyInvertedPhis, values);
        SubstrateOptions.disable(PartialRedundancySchedulePhase.Options.PartialRedundancyScheduling, values);

        SubstrateOptions.disable(AOTPriorityInline, values);

        SubstrateOptions.disable(com.oracle.graal.compiler.enterprise.EnterpriseLoweringProvider.Options.OptBulkAllocation, values);
    }

    /**
     * Folded to a constant at build time. A null, zero or negative hosted value yields 0, so -5
     * gives 0 and 4096 gives 4096.
     */
    @Fold
    public static UnsignedWord getReservedAuxiliaryImageBytes() {
        Long apiValue = ReservedAuxiliaryImageBytes.getValue();
        long auxSize = apiValue != null && apiValue > 0 ? apiValue : 0L;
        return WordFactory.unsigned(auxSize);
    }

    static final HostedOptionKey<Boolean> ObjectInlining = new HostedOptionKey<>(true);

    @Fold
    public static boolean useCompressedReferences() {
        // All three must hold: isolates are spawned, the LLVM backend is not used, and
        // UseCompressedReferences is on. Turning off SpawnIsolates alone is enough to make this
        // false.
        return SubstrateOptions.SpawnIsolates.getValue() && !SubstrateOptions.useLLVMBackend() && UseCompressedReferences.getValue();
    }

    /**
     * Builds on useCompressedReferences, so the shift also requires spawned isolates and a
     * non-LLVM backend, not just UseCompressedReferenceShift.
     */
    public static boolean isCompressedReferenceShiftEnabled() {
        return useCompressedReferences() && UseCompressedReferenceShift.getValue();
    }

    /**
     * Reuse applies only when compilation runs in isolates at all; otherwise the runtime flag's
     * value is ignored.
     */
    public static boolean isPerThreadIsolateReuseEnabled() {
        return SubstrateOptions.shouldCompileInIsolates() && IsolateAndStringOptions.CompileInPerThreadReusedIsolates.getValue();
    }

    public static final HostedOptionKey<Long> ReservedAuxiliaryImageBytes = new HostedOptionKey<>(0L);
    /**
     * This option and AuxiliaryImagePath can be set only when an isolate is created, not changed
     * afterwards. The path has no default (null).
     */
    public static final RuntimeOptionKey<Long> AuxiliaryImageBytes = new RuntimeOptionKey<>(0L, RuntimeOptionKey.RuntimeOptionKeyFlag.IsolateCreationOnly);
    public static final RuntimeOptionKey<String> AuxiliaryImagePath = new RuntimeOptionKey<>(null, RuntimeOptionKey.RuntimeOptionKeyFlag.IsolateCreationOnly);
    public static final HostedOptionKey<Boolean> UseCompressedReferences = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> UseCompressedReferenceShift = new HostedOptionKey<>(true);

    public static class IsolateAndStringOptions {
        /**
         * A default of 0 here is replaced with 16 GiB (17179869184 bytes) by the GraalOS update
         * handler, but only when the map has no entry for this key yet.
         */
        public static final HostedOptionKey<Long> MaxReservedAddressSpaceSize = new HostedOptionKey<>(0L);

        public static final RuntimeOptionKey<Boolean> CompileInPerThreadReusedIsolates = new RuntimeOptionKey<>(true, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

        /**
         * Keeps GraalOptions.EmitStringSubstitutions the inverse of this flag, except that
         * substitutions are never emitted for the LLVM backend.
         */
        public static final HostedOptionKey<Boolean> UseStringInlining = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updateStringSubstitutions(values, oldValue, newValue);
            }

            private void updateStringSubstitutions(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // The backend is read from the map as it stands when this option is updated. For
                // example, false with a non-"llvm" backend enables substitutions, while true or an
                // "llvm" backend disables them.
                GraalOptions.EmitStringSubstitutions.update(values, !newValue && !SubstrateOptions.CompilerBackend.getValueOrDefault(values).equals("llvm"));
            }
        };
    }

    /**
     * The default is null, so the GC check below fires only when the option has been set. The
     * second check runs only when the option is explicitly true.
     */
    public static final HostedOptionKey<Boolean> OptionalIdentityHashCodes = new HostedOptionKey<>(null, (optionKey) -> {
        if (optionKey.getValue() != null && !SubstrateOptions.useSerialGC() && !SubstrateOptions.useEpsilonGC()) {
            throw UserError.abort("The option '" + optionKey.getName() + "' can only be used together with the serial ('--gc=serial') or the epsilon garbage collector ('--gc=epsilon').");
        }
        // isCompressedReferenceShiftEnabled is false if isolates are not spawned, compressed
        // references or the shift are off, or the LLVM backend is used. Any of these rejects an
        // explicit true.
        if (Boolean.TRUE.equals(optionKey.getValue()) && !isCompressedReferenceShiftEnabled()) {
            throw UserError.abort("Option %s cannot be used together with %s or %s or %s.", SubstrateOptionsParser.commandArgument(EnterpriseCoreOptions.OptionalIdentityHashCodes, "+"),
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"), SubstrateOptionsParser.commandArgument(UseCompressedReferences, "-"),
                            SubstrateOptionsParser.commandArgument(UseCompressedReferenceShift, "-"));
        }
    });

    /**
     * When enabled, this requires useCompressedReferences, so disabling SpawnIsolates or
     * UseCompressedReferences, or choosing the LLVM backend, aborts the build.
     */
    public static final HostedOptionKey<Boolean> ProtectionKeys = new HostedOptionKey<>(false, optionKey -> {
        if (Boolean.TRUE.equals(optionKey.getValue()) && !useCompressedReferences()) {
            throw UserError.abort("Option '%s' cannot be used together with '%s' or '%s'.", SubstrateOptionsParser.commandArgument(EnterpriseCoreOptions.ProtectionKeys, "+"),
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"), SubstrateOptionsParser.commandArgument(UseCompressedReferences, "-"));
        }
    });

    public static final RuntimeOptionKey<Boolean> DumpMethodsData = new RuntimeOptionKey<>(false);

    public static final HostedOptionKey<Boolean> UseMethodChecks = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> CopyPrimitiveElementArrays = new HostedOptionKey<>(false);

    /**
     * The validator checkGraalOSRequirements runs alongside the update hook below, which fills in
     * GraalOS defaults in the option map.
     */
    public static final HostedOptionKey<Boolean> GraalOS = new HostedOptionKey<Boolean>(false, EnterpriseCoreOptions::checkGraalOSRequirements) {
        protected void applyGraalOSDefaults(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // The inherited update behavior runs first. The defaults below are applied only when
            // the option becomes true; setting it false adds nothing.
            super.onValueUpdate(values, oldValue, newValue);

            if (newValue) {
                // Each containsKey guard means a value the map already holds, for example one the
                // user set, wins over the GraalOS default.
                if (!values.containsKey(IsolateAndStringOptions.MaxReservedAddressSpaceSize)) {
                    IsolateAndStringOptions.MaxReservedAddressSpaceSize.update(values, 16L * 1024 * 1024 * 1024);
                }

                if (!values.containsKey(ControlFlowOptions.ControlFlowIntegrityOptions.CFI)) {
                    ControlFlowOptions.ControlFlowIntegrityOptions.CFI.update(values, SubstrateControlFlowIntegrity.CFIOptions.SW);
                }

                if (!values.containsKey(SubstrateOptions.StaticExecutableWithDynamicLibC)) {
                    SubstrateOptions.StaticExecutableWithDynamicLibC.update(values, true);
                }

                // Unlike the guarded defaults above, the -pie linker option is added on every
                // enabling update.
                CCLinkerInvocation.Options.NativeLinkerOption.update(values, "-pie");

                // True whenever the effective CFI mode is SW, which includes the SW default just
                // stored above when CFI was unset.
                var userEnabledCFI = ControlFlowOptions.ControlFlowIntegrityOptions.CFI.getValueOrDefault(values) == SubstrateControlFlowIntegrity.CFIOptions.SW;

                if (!values.containsKey(SubstrateOptions.UseLibC)) {
                    var libc = userEnabledCFI ? "musl-swcfi" : "musl";
                    SubstrateOptions.UseLibC.update(values, libc);
                    // Also sets a JVM-wide system property, so this side effect reaches all code
                    // in the process, not only this option map.
                    System.setProperty("substratevm.HostLibC", libc);

                    AccumulatingLocatableMultiOptionValue<Path> cLibraryPaths = (AccumulatingLocatableMultiOptionValue<Path>) values.get(SubstrateOptions.CLibraryPath);
                    // A libc switch needs an existing C library path to rewrite, so a missing
                    // entry or a missing value list aborts the build.
                    if (cLibraryPaths == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath, ""), SubstrateOptionsParser.commandArgument(EnterpriseCoreOptions.GraalOS, "+"));
                    }
                    var paths = cLibraryPaths.values();
                    if (paths == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath, ""), SubstrateOptionsParser.commandArgument(EnterpriseCoreOptions.GraalOS, "+"));
                    }

                    /*
                     * Each "glibc" directory in the C library path is replaced by its sibling
                     * directory named after the selected libc; all other paths are kept.
                     */
                    var updated = AccumulatingLocatableMultiOptionValue.Paths.buildWithCustomDelimiter(cLibraryPaths.getDelimiter());
                    for (Path path : paths) {
                        // Path.endsWith compares whole name elements, so /opt/libs/glibc becomes
                        // /opt/libs/musl (or musl-swcfi), while /opt/libs/myglibc is copied
                        // unchanged.
                        if (path.endsWith("glibc")) {
                            var parent = path.getParent();
                            // A relative path that is just "glibc" has no parent to resolve
                            // against and is rejected.
                            if (parent == null) {
                                throw UserError.abort("Invalid top-level directory for '%s' in '%s'.", path, SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath, paths.stream().map(Object::toString).collect(Collectors.joining(cLibraryPaths.getDelimiter()))));
                            }
                            updated.valueUpdate(parent.resolve(libc));
                        } else {
                            updated.valueUpdate(path);
                        }
                    }
                    // The rebuilt list keeps the original delimiter and is stored with a direct
                    // map put rather than an update call.
                    values.put(SubstrateOptions.CLibraryPath, updated);
                }

                // Only when SW CFI is in effect and no C compiler was chosen, the bundled clang
                // under java.home/lib/toolchains/musl-swcfi/bin is selected.
                if (userEnabledCFI && !values.containsKey(SubstrateOptions.CCompilerPath)) {
                    var toolchain = "musl-swcfi";
                    Path toolchainPath = Paths.get(System.getProperty("java.home")).resolve(Paths.get("lib", "toolchains", toolchain, "bin", "clang"));

                    if (toolchainPath == null || !Files.exists(toolchainPath)) {
                        throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", toolchain, toolchainPath);
                    }
                    try {
                        // Resolves symbolic links, so the stored compiler path is the real file
                        // location. A failure here is reported the same way as a missing file.
                        toolchainPath = toolchainPath.toRealPath();
                    } catch (IOException e) {
                        throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", toolchain, toolchainPath);
                    }

                    SubstrateOptions.CCompilerPath.update(values, toolchainPath.toString());
                }
            }
        }

        @Override
        protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
            applyGraalOSDefaults(values, oldValue, newValue);
        }
    };

    /**
     * Checks run only when GraalOS is true: the platform must be Linux/amd64, and both
     * NoDirectRelocationsInText and StaticExecutableWithDynamicLibC must be on.
     */
    private static void checkGraalOSRequirements(HostedOptionKey<Boolean> optionKey) {
        if (optionKey.getValue()) {
            if (!Platform.includedIn(Platform.LINUX_AMD64.class)) {
                throw UserError.invalidOptionValue(optionKey, optionKey.getValue(), "The option is only supported on Linux/amd64.");
            }
            if (!SubstrateOptions.NoDirectRelocationsInText.getValue()) {
                throw UserError.invalidOptionValue(SubstrateOptions.NoDirectRelocationsInText, false, "Needs to be enabled for GraalOS");
            }
            // The update handler defaults this option to true when the map has no entry for it;
            // NoDirectRelocationsInText has no such default in this code and must be enabled
            // separately.
            if (!SubstrateOptions.StaticExecutableWithDynamicLibC.getValue()) {
                throw UserError.invalidOptionValue(SubstrateOptions.StaticExecutableWithDynamicLibC, false, "Needs to be enabled for GraalOS");
            }
        }
    }

    /**
     * Only negative values are rejected, so the default 0 passes. The value also matters to
     * compilation isolates.
     */
    public static final RuntimeOptionKey<Integer> MaxRuntimeCodeOffset = new RuntimeOptionKey<>(0, (optionKey -> {
        if (optionKey.getValue() < 0) {
            throw UserError.invalidOptionValue(optionKey, optionKey.getValue(), "The value needs to be a positive number");
        }
    }), RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

    public static class EngineCacheOptions {
        public static final HostedOptionKey<Boolean> AuxiliaryEngineCache = new HostedOptionKey<>(false);

    }

    /**
     * Marked as a bundle input, so the listed configuration files count as inputs of a bundle.
     * Entries accumulate across uses, separated by commas.
     */
    @BundleMember(role = BundleMember.Role.Input)
    static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> ObjectInliningConfigurationFiles = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter());

    /**
     * The resource names accumulate across uses in the same way, also comma-delimited.
     */
    static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> ObjectInliningConfigurationResources = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter());

    public static class PointsToOptions {
        /**
         * These are plain OptionKeys rather than hosted keys; maxIterations and maxDepth both
         * default to 0.
         */
        public static final OptionKey<Integer> maxIterations = new OptionKey<>(0);
        public static final OptionKey<Integer> maxDepth = new OptionKey<>(0);

        public static final OptionKey<Boolean> trackPointsToFlows = new OptionKey<>(false) {

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updateTrackingOptions(values, oldValue, newValue);
            }

            private void updateTrackingOptions(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Enabling flow tracking switches on access-chain and input-flow tracking. Setting
                // it false leaves those two options as they were rather than turning them off.
                if (newValue) {
                    PointstoOptions.TrackAccessChain.update(values, true);
                    PointstoOptions.TrackInputFlows.update(values, true);
                }
            }
        };
    }
}
