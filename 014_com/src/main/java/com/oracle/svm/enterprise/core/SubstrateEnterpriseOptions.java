/*
 * Declares the build-time and run-time option keys for enterprise native images and ties them into
 * the base option system. The static initializer registers handlers so that choosing an
 * optimization level or enabling image layers also updates keys declared here. Several keys react
 * to their own updates by setting dependent options in the same values map, and validator
 * callbacks reject invalid combinations, such as protection keys without compressed references.
 * Folded accessors turn option values into build-time constants, and configureOptimizeForCodeSize
 * switches off a fixed set of compiler phases when building for size.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLowTier;
import com.oracle.graal.compiler.enterprise.EnterpriseLoweringProvider;
import com.oracle.graal.compiler.enterprise.EnterpriseMidTier;
import com.oracle.graal.compiler.enterprise.phases.EnterprisePartialUnrollPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopInversionPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopRotationPhase;
import com.oracle.graal.phases.preciseinline.PartialRedundancySchedulePhase;
import com.oracle.graal.pointsto.api.PointstoOptions;
import com.oracle.graal.vector.phases.ConditionalMoveOptimizationPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.graal.vector.replacements.VectorIntrinsics;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.GCOptionValue;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.hosted.image.CCLinkerInvocation;
import com.oracle.svm.shared.option.APIOption;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.shared.option.BundleMember;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.ReplacingLocatableMultiOptionValue;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

public class SubstrateEnterpriseOptions {

    /**
     * Defaults to true, but the optimization-level handler rewrites it: true only for O2 and O3,
     * false for every other level. Creating an image layer and optimizing for size both turn it
     * off.
     */
    public static final HostedOptionKey<Boolean> AOTPriorityInline = new HostedOptionKey<>(true);

    /**
     * Default true; the image-layer handler below switches it off for layered builds, together
     * with SafepointCheckInEpilogue.
     */
    public static final HostedOptionKey<Boolean> StackOverflowCheckInPrologue = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> SafepointCheckInEpilogue = new HostedOptionKey<>(true);

    static {
        // The handler receives the values map being built and the new level, and casts that level
        // to OptimizationLevel. Example: O1 sets AOTPriorityInline to false and O3 sets it to
        // true. SIZE first sets it to false through isOneOf, then runs the size configuration,
        // which disables it again along with the other expensive phases.
        SubstrateOptions.setOptimizeValueUpdateHandler((values, given) -> {
            SubstrateOptions.OptimizationLevel newValue = (SubstrateOptions.OptimizationLevel) given;
            AOTPriorityInline.update(values, newValue.isOneOf(SubstrateOptions.OptimizationLevel.O2, SubstrateOptions.OptimizationLevel.O3));
            // For SIZE all three flags are passed as true, so vectorization intrinsics, the loop
            // group and PEA are all switched off.
            if (newValue == SubstrateOptions.OptimizationLevel.SIZE) {
                // Conservatively disable expensive optimizations for size
                SubstrateEnterpriseOptions.configureOptimizeForCodeSize(values, true, true, true);
            }
        });

        // Enabling image layers removes the stack-overflow check from method prologues and the
        // safepoint check from epilogues by writing false into the map.
        SubstrateOptions.setImageLayerEnabledHandler(values -> {
            StackOverflowCheckInPrologue.update(values, false);
            SafepointCheckInEpilogue.update(values, false);
        });

        // Creating a layer also turns off priority inlining, on top of what the layer-enabled
        // handler does.
        SubstrateOptions.setImageLayerCreateEnabledHandler(values -> {
            AOTPriorityInline.update(values, false);
        });
    }

    /**
     * Delegates the shared loop and PEA switches to SubstrateOptions, then disables enterprise
     * phases in three groups. One group is always disabled, the loop group depends on
     * disableLoopOptimizations, and the vector intrinsics depend on disableVectorization.
     * disablePEA is used only by the delegated call.
     */
    public static void configureOptimizeForCodeSize(EconomicMap<OptionKey<?>, Object> values, boolean disableVectorization, boolean disableLoopOptimizations, boolean disablePEA) {
        SubstrateOptions.configureOptimizeForCodeSize(values, disableLoopOptimizations, disablePEA);
        SubstrateOptions.disable(EnterpriseHighTier.Options.OptDuplication, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.OptPullThroughPhi, values);
        SubstrateOptions.disable(EnterpriseHighTier.Options.EarlyExpandCheckCast, values);
        if (disableLoopOptimizations) {
            SubstrateOptions.disable(EnterpriseHighTier.Options.LoopBoundOptimizationPhase, values);
            SubstrateOptions.disable(EnterpriseHighTier.Options.EnterpriseExactIVOpt, values);
            SubstrateOptions.disable(LoopInversionPhase.Options.LoopInversion, values);
            SubstrateOptions.disable(EnterprisePartialUnrollPhase.Options.EnterprisePartialUnroll, values);
            SubstrateOptions.disable(EnterpriseHighTier.Options.FullUnrollAsPEACleanup, values);
            SubstrateOptions.disable(LoopRotationPhase.Options.LoopRotation, values);
            SubstrateOptions.disable(EnterpriseMidTier.Options.StripMineNonCountedLoops, values);
            SubstrateOptions.disable(EnterpriseMidTier.Options.StripMineCountedLoops, values);
            // Loop vectorization sits in the loop group rather than behind disableVectorization. A
            // call with disableVectorization false but disableLoopOptimizations true still turns
            // loop vectorization off.
            SubstrateOptions.disable(LoopVectorizationPhase.Options.VectorizeLoops, values);
            SubstrateOptions.disable(EnterpriseMidTier.Options.OptimisticAliasingAnalysis, values);
            SubstrateOptions.disable(EnterpriseHighTier.Options.EnterpriseEarlyInversionGVN, values);
            SubstrateOptions.disable(GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplication, values);
        }
        if (disableVectorization) {
            SubstrateOptions.disable(VectorIntrinsics.Options.Vectorization, values);
        }
        SubstrateOptions.disable(EnterpriseMidTier.Options.OptExactArithmetic, values);
        SubstrateOptions.disable(EnterpriseLowTier.Options.BreakChainedPhis, values);
        SubstrateOptions.disable(EnterpriseLowTier.Options.MinifyInvertedPhis, values);
        SubstrateOptions.disable(PartialRedundancySchedulePhase.Options.PartialRedundancyScheduling, values);
        SubstrateOptions.disable(AOTPriorityInline, values);
        SubstrateOptions.disable(EnterpriseLoweringProvider.Options.OptBulkAllocation, values);
        // The only option this method turns on rather than off.
        SubstrateOptions.enable(ConditionalMoveOptimizationPhase.Options.CMoveALot, values);
    }

    /**
     * Default 0; read only through the folded accessor below.
     */
    public static final HostedOptionKey<Long> ReservedAuxiliaryImageBytes = new HostedOptionKey<>(0L);

    @Fold
    public static UnsignedWord getReservedAuxiliaryImageBytes() {
        // A missing, zero or negative value becomes 0: -5 gives 0, 4096 gives 4096. @Fold makes
        // the result a constant in code compiled at build time.
        Long value = ReservedAuxiliaryImageBytes.getValue();
        return Word.unsigned((value == null || value <= 0) ? 0 : value);
    }

    /**
     * Run-time size with default 0. It carries the flag that registers it with the isolate
     * argument parser.
     */
    public static final RuntimeOptionKey<Long> AuxiliaryImageBytes = new RuntimeOptionKey<>(0L, RuntimeOptionKey.RuntimeOptionKeyFlag.RegisterForIsolateArgumentParser);

    /**
     * Run-time path with no default value (null).
     */
    public static final RuntimeOptionKey<String> AuxiliaryImagePath = new RuntimeOptionKey<>(null, RuntimeOptionKey.RuntimeOptionKeyFlag.RegisterForIsolateArgumentParser);

    public static final HostedOptionKey<Boolean> UseCompressedReferenceShift = new HostedOptionKey<>(true);

    public static class ConcealedOptions {

        /**
         * Default 0. Enabling GraalOS sets it to 16 GiB when the user has not set it.
         */
        public static final HostedOptionKey<Long> MaxReservedAddressSpaceSize = new HostedOptionKey<>(0L);

        /**
         * A null default means unset. useCompressedReferences treats null as true when isolates
         * are spawned.
         */
        public static final HostedOptionKey<Boolean> UseCompressedReferences = new HostedOptionKey<>(null);

        /**
         * Only matters when compilation runs in isolates; see
         * shouldCompileInPerThreadReusedIsolates.
         */
        public static final RuntimeOptionKey<Boolean> CompileInPerThreadReusedIsolates = new RuntimeOptionKey<>(true, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

        public static final HostedOptionKey<Boolean> UseStringInlining = new HostedOptionKey<>(false) {
            // EmitStringSubstitutions becomes true only when string inlining is off and the
            // backend read from the map, or its default, is not "llvm". Turning string inlining on
            // always disables the substitutions.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // we cannot use strings substitutions with LLVM backend
                GraalOptions.EmitStringSubstitutions.update(values,
                                !newValue && !values.get(SubstrateOptions.CompilerBackend, SubstrateOptions.CompilerBackend.getDefaultValue()).equals("llvm"));
            }
        };
    }

    /**
     * A null default means unset. The validator returns early unless the value is exactly TRUE, so
     * null and false are both accepted.
     */
    public static final HostedOptionKey<Boolean> OptionalIdentityHashCodes = new HostedOptionKey<>(null,
                    key -> {
                        if (!Boolean.TRUE.equals((key.getValue()))) {
                            return;
                        }
                        // The GC check runs before the reference check, so a build with another GC
                        // reports the GC error first.
                        if (!SubstrateOptions.useSerialGC() && !SubstrateOptions.useEpsilonGC()) {
                            throw UserError.abort("The option '" + key.getName() + "' can only be used together with the serial ('--gc=serial') or the epsilon garbage collector " +
                                            "('--gc=epsilon').");
                        }
                        // canUseOptionalIdentityHashCodes is false when isolates are not spawned,
                        // when compressed references are explicitly off, or when the shift is off.
                        // The message names those three disabling flags.
                        if (Boolean.TRUE.equals((key.getValue())) && !canUseOptionalIdentityHashCodes()) {
                            throw UserError.abort("Option %s cannot be used together with %s or %s or %s.",
                                            SubstrateOptionsParser.commandArgument(SubstrateEnterpriseOptions.OptionalIdentityHashCodes, "+"),
                                            SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"),
                                            SubstrateOptionsParser.commandArgument(ConcealedOptions.UseCompressedReferences, "-"),
                                            SubstrateOptionsParser.commandArgument(UseCompressedReferenceShift, "-"));
                        }
                    });

    /**
     * Off by default; validateProtectionKeysOption enforces its requirements when it is on.
     */
    public static final HostedOptionKey<Boolean> ProtectionKeys = new HostedOptionKey<>(
                    false, SubstrateEnterpriseOptions::validateProtectionKeysOption);

    public static final HostedOptionKey<Boolean> UseMethodChecks = new HostedOptionKey<>(true);

    /**
     * Enable copying elements for arrays containing primitives.
     */
    public static final HostedOptionKey<Boolean> CopyPrimitiveElementArrays = new HostedOptionKey<>(false);

    /**
     * The validator runs through validateGraalOSOption. The update hook calls super first, then,
     * only when the value is true, fills in dependent options. Most are guarded by containsKey, so
     * a value the user set explicitly is kept. The "-pie" linker option and disabling container
     * support are applied unconditionally.
     */
    public static final HostedOptionKey<Boolean> GraalOS = new HostedOptionKey<>(false, SubstrateEnterpriseOptions::validateGraalOSOption) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            super.onValueUpdate(values, oldValue, newValue);
            if (newValue) {
                if (!values.containsKey(ConcealedOptions.MaxReservedAddressSpaceSize)) {
                    // The long literal keeps the product in 64 bits: 16L * 1024^3 = 17179869184
                    // bytes, which is 2^34. The same product in int arithmetic would wrap to 0.
                    ConcealedOptions.MaxReservedAddressSpaceSize.update(values, 16L * 1024 * 1024 * 1024);
                }

                if (!values.containsKey(SubstrateOptions.ConcealedOptions.SupportCompileInIsolates)) {
                    SubstrateOptions.ConcealedOptions.SupportCompileInIsolates.update(values, false);
                }

                if (!values.containsKey(SubstrateEnterpriseControlFlowIntegrity.Options.CFI)) {
                    SubstrateEnterpriseControlFlowIntegrity.Options.CFI.update(values, SubstrateControlFlowIntegrity.CFIOptions.SW);
                }

                if (!values.containsKey(SubstrateOptions.StaticExecutableWithDynamicLibC)) {
                    SubstrateOptions.StaticExecutableWithDynamicLibC.update(values, true);
                }

                // Passed on every GraalOS build, whatever the user has set.
                CCLinkerInvocation.Options.NativeLinkerOption.update(values, "-pie");

                // Evaluated after CFI may have just defaulted to SW above. It is therefore true
                // unless the user explicitly chose another CFI mode.
                final boolean controlFlowIntegrity = values.get(SubstrateEnterpriseControlFlowIntegrity.Options.CFI,
                                SubstrateEnterpriseControlFlowIntegrity.Options.CFI.getDefaultValue()) == SubstrateControlFlowIntegrity.CFIOptions.SW;
                // Only when the user has not picked a libc. The choice is also published as the
                // substratevm.HostLibC system property, so readers of that property see the same
                // libc.
                if (!values.containsKey(SubstrateOptions.UseLibC)) {
                    /* Use musl libc, in its software-CFI variant when CFI is enabled */
                    final String libc = controlFlowIntegrity ? "musl-swcfi" : "musl";
                    SubstrateOptions.UseLibC.update(values, libc);
                    System.setProperty("substratevm.HostLibC", libc);

                    /*
                     * Since the libc was chosen here, the CLibraryPath entries pointing to glibc
                     * are redirected to the chosen libc.
                     */
                    AccumulatingLocatableMultiOptionValue<?> cLibPath = (AccumulatingLocatableMultiOptionValue<?>) values.get(SubstrateOptions.CLibraryPath);
                    // A missing CLibraryPath and an entry without values lead to the same abort:
                    // GraalOS needs library paths to redirect.
                    if (cLibPath == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath, ""),
                                        SubstrateOptionsParser.commandArgument(GraalOS, "+"));
                    }

                    List<?> cLibPaths = cLibPath.values();
                    if (cLibPaths == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath, ""),
                                        SubstrateOptionsParser.commandArgument(GraalOS, "+"));
                    }
                    // Builds a new path list with the old delimiter, in the original order.
                    // Path.endsWith compares whole name elements, so "a/b/glibc" becomes
                    // "a/b/musl", or "a/b/musl-swcfi" with CFI, while "a/myglibc" is copied
                    // unchanged.
                    AccumulatingLocatableMultiOptionValue.Paths paths = AccumulatingLocatableMultiOptionValue.Paths.buildWithCustomDelimiter(cLibPath.getDelimiter());
                    for (Object pathObj : cLibPaths) {
                        Path path = (Path) pathObj;
                        if (path.endsWith("glibc")) {
                            Path parent = path.getParent();
                            // An entry that is just "glibc" has no parent directory to resolve
                            // against. The error shows the whole list joined with its delimiter.
                            if (parent == null) {
                                throw UserError.abort("Invalid top-level directory for '%s' in '%s'.", path, SubstrateOptionsParser.commandArgument(SubstrateOptions.CLibraryPath,
                                                cLibPaths.stream().map(Object::toString).collect(Collectors.joining(cLibPath.getDelimiter()))));
                            }
                            Path newPath = parent.resolve(libc);
                            paths.valueUpdate(newPath);
                        } else {
                            paths.valueUpdate(path);
                        }
                    }
                    // The rebuilt list is put into the map directly, replacing the previous value
                    // object.
                    values.put(SubstrateOptions.CLibraryPath, paths);
                }

                // Only with software CFI and no compiler chosen by the user. It uses clang from
                // java.home/lib/toolchains/musl-swcfi/bin, resolved to its real path through
                // toRealPath. A missing file and a failed resolution give the same error.
                if (controlFlowIntegrity && !values.containsKey(SubstrateOptions.CCompilerPath)) {
                    /* Use the clang of the bundled musl-swcfi toolchain */
                    String toolchain = "musl-swcfi";
                    Path path = Paths.get(System.getProperty("java.home")).resolve(Paths.get("lib", "toolchains", toolchain, "bin", "clang"));
                    if (path == null || !Files.exists(path)) {
                        throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", toolchain, path);
                    }
                    try {
                        path = path.toRealPath();
                    } catch (IOException e) {
                        throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", toolchain, path);
                    }
                    SubstrateOptions.CCompilerPath.update(values, path.toString());
                }

                /*
                 * Container support is disabled for Graal OS.
                 */
                SubstrateOptions.UseContainerSupport.update(values, false);
            }
        }
    };

    /**
     * Enabling it keeps local symbols and sets GenerateDebugInfo to 1, overwriting whatever the
     * map held. The validator then rejects builds where those settings end up different.
     */
    public static final HostedOptionKey<Boolean> PagefaultVisualization = new HostedOptionKey<>(
                    false, SubstrateEnterpriseOptions::validatePagefaultVisualizationOption) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            super.onValueUpdate(values, oldValue, newValue);
            if (!newValue) {
                return;
            }
            SubstrateOptions.DeleteLocalSymbols.update(values, false);
            SubstrateOptions.GenerateDebugInfo.update(values, 1);
        }
    };

    public static final HostedOptionKey<Boolean> DeterministicInternedStringsGrouping = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Boolean> ObjectInlining = new HostedOptionKey<>(true);

    /**
     * Comma-delimited list of paths, recorded as a bundle input.
     */
    @BundleMember(role = BundleMember.Role.Input) //
    static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Paths> ObjectInliningConfigurationFiles = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Paths.buildWithCommaDelimiter());
    /**
     * Comma-delimited list of strings.
     */
    static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> ObjectInliningConfigurationResources = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter());

    /**
     * Plain OptionKeys rather than hosted keys.
     */
    public static class InspectOptions {
        public static final OptionKey<Integer> TypeFlowPrinterInRadius = new OptionKey<>(0);
        public static final OptionKey<Integer> TypeFlowPrinterOutRadius = new OptionKey<>(0);
        /**
         * Turning it on also enables access-chain and input-flow tracking in points-to analysis.
         * Turning it off leaves both tracking options as they were.
         */
        public static final OptionKey<Boolean> InspectGraphs = new OptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    PointstoOptions.TrackAccessChain.update(values, true);
                    PointstoOptions.TrackInputFlows.update(values, true);
                }
            }
        };
        public static final OptionKey<Boolean> InspectWaitOnReturn = new OptionKey<>(true);
        public static final OptionKey<Integer> InspectDataServerPort = new OptionKey<>(-1);
    }

    /**
     * Returns false whenever isolates are not spawned, even if UseCompressedReferences is
     * explicitly true. Otherwise it returns the explicit value, or true when unset. Folded into
     * build-time code as a constant.
     */
    @Fold
    public static boolean useCompressedReferences() {
        if (!SubstrateOptions.SpawnIsolates.getValue()) {
            return false;
        }
        /* Compressed references default to enabled when isolates are spawned. */
        Boolean value = ConcealedOptions.UseCompressedReferences.getValue();
        if (value != null) {
            return value;
        }
        return true;
    }

    /**
     * Also requires the reference shift, so compressed references without the shift still return
     * false.
     */
    public static boolean canUseOptionalIdentityHashCodes() {
        return useCompressedReferences() && UseCompressedReferenceShift.getValue();
    }

    /**
     * Both conditions must hold; with compilation outside isolates the reuse option is ignored.
     */
    public static boolean shouldCompileInPerThreadReusedIsolates() {
        return SubstrateOptions.shouldCompileInIsolates() && ConcealedOptions.CompileInPerThreadReusedIsolates.getValue();
    }

    /**
     * Only checked when GraalOS is on: the target must be Linux/amd64, and two options must be
     * enabled. The update hook defaults StaticExecutableWithDynamicLibC to true, so that check
     * fails only when the user disabled it explicitly. NoDirectRelocationsInText is not set by the
     * hook.
     */
    private static void validateGraalOSOption(HostedOptionKey<Boolean> option) {
        if (option.getValue()) {
            if (!Platform.includedIn(Platform.LINUX_AMD64.class)) {
                throw UserError.invalidOptionValue(option, option.getValue(), "The option is only supported on Linux/amd64.");
            }
            if (!SubstrateOptions.NoDirectRelocationsInText.getValue()) {
                throw UserError.invalidOptionValue(SubstrateOptions.NoDirectRelocationsInText, false, "Needs to be enabled for GraalOS");
            }
            if (!SubstrateOptions.StaticExecutableWithDynamicLibC.getValue()) {
                throw UserError.invalidOptionValue(SubstrateOptions.StaticExecutableWithDynamicLibC, false, "Needs to be enabled for GraalOS");
            }
        }
    }

    /**
     * Checks compressed references first, then the GC, so a build that breaks both reports only
     * the reference error.
     */
    private static void validateProtectionKeysOption(HostedOptionKey<Boolean> option) {
        if (!option.getValue()) {
            return;
        }
        if (!useCompressedReferences()) {
            throw UserError.abort("Option '%s' cannot be used together with '%s' or '%s'.", SubstrateOptionsParser.commandArgument(ProtectionKeys, "+"),
                            SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"),
                            SubstrateOptionsParser.commandArgument(ConcealedOptions.UseCompressedReferences, "-"));
        }

        if (!SubstrateOptions.useSerialGC() && !SubstrateOptions.useEpsilonGC()) {
            throw UserError.abort("Option '%s' can only be used with serial GC ('--gc=serial') or epsilon GC ('--gc=epsilon')", SubstrateOptionsParser.commandArgument(ProtectionKeys, "+"));
        }
    }

    /**
     * The DeleteLocalSymbols check runs first. GenerateDebugInfo must be at least 1, so any level
     * of 1 or higher passes.
     */
    private static void validatePagefaultVisualizationOption(HostedOptionKey<Boolean> option) {
        if (!option.getValue()) {
            return;
        }
        if (SubstrateOptions.DeleteLocalSymbols.getValue()) {
            throw UserError.invalidOptionValue(SubstrateOptions.DeleteLocalSymbols, true, "Needs to be disabled for the Pagefault Visualization tool");
        }
        if (SubstrateOptions.GenerateDebugInfo.getValue() < 1) {
            throw UserError.invalidOptionValue(SubstrateOptions.GenerateDebugInfo, SubstrateOptions.GenerateDebugInfo.getValue(),
                            "Needs to be set to at least 1 for the Pagefault Visualization tool");
        }
    }

    public static class DeprecatedOptions {

        /**
         * Exposed as the G1 choice in the GC option group.
         */
        @APIOption(name = "G1", group = SubstrateOptions.GCGroup.class, customHelp = "G1 garbage collector") //
        public static final HostedOptionKey<Boolean> UseG1GC = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    SubstrateOptions.SupportedGCs.update(values,
                                    ReplacingLocatableMultiOptionValue.DelimitedString.buildWithCommaDelimiter(GCOptionValue.G1.getValue()));
                } else if (values.get(SubstrateOptions.SupportedGCs) instanceof ReplacingLocatableMultiOptionValue.DelimitedString supportedGCs && supportedGCs.contains(GCOptionValue.G1.getValue())) {
                    SubstrateOptions.SupportedGCs.update(values, ReplacingLocatableMultiOptionValue.DelimitedString.buildWithCommaDelimiter());
                }
            }
        };
    }

    public static class TruffleStableOptions {
        /**
         * Default false.
         */
        public static final HostedOptionKey<Boolean> AuxiliaryEngineCache = new HostedOptionKey<>(false);

    }
}
