/*
 * Declares the hosted and runtime options that steer native image building, and links them through
 * the shared option map. Validators abort the build when an enabled option meets an incompatible
 * setting. Update handlers write dependent options into the same map when an option is switched
 * on. Derived accessors such as useCompressedReferences combine several raw values, and two
 * validators rely on them. The GraalOS handler fills in libc, library path, CFI, linker, compiler
 * and container settings, and it leaves keys the user already set untouched.
 */
package com.oracle.svm.enterprise.core;

import static com.oracle.graal.pointsto.api.PointstoOptions.TrackAccessChain;
import static com.oracle.graal.pointsto.api.PointstoOptions.TrackInputFlows;
import static com.oracle.svm.core.Containers.Options.UseContainerSupport;
import static com.oracle.svm.core.SubstrateOptions.CCompilerPath;
import static com.oracle.svm.core.SubstrateOptions.CLibraryPath;
import static com.oracle.svm.core.SubstrateOptions.NoDirectRelocationsInText;
import static com.oracle.svm.core.SubstrateOptions.SpawnIsolates;
import static com.oracle.svm.core.SubstrateOptions.StaticExecutableWithDynamicLibC;
import static com.oracle.svm.core.SubstrateOptions.UseLibC;
import static com.oracle.svm.core.SubstrateOptions.UseSerialGC;
import static com.oracle.svm.core.SubstrateOptions.shouldCompileInIsolates;
import static com.oracle.svm.core.option.SubstrateOptionsParser.commandArgument;
import static com.oracle.svm.enterprise.core.ControlFlowOptions.ControlFlowIntegrityOptions.CFI;
import static com.oracle.svm.hosted.NativeImageOptions.ReportUnsupportedElementsAtRuntime;
import static com.oracle.svm.hosted.image.CCLinkerInvocation.Options.NativeLinkerOption;
import static jdk.graal.compiler.core.common.GraalOptions.EmitStringSubstitutions;

import com.oracle.svm.core.SubstrateControlFlowIntegrity.CFIOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.option.RuntimeOptionKey.RuntimeOptionKeyFlag;
import com.oracle.svm.core.util.InterruptImageBuilding;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platform.LINUX_AMD64;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class EnterpriseOptions {
    public static final HostedOptionKey<Boolean> AOTPriorityInline = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> UsePartialEscapeSelectiveInlining = new HostedOptionKey<>(false);

    static {
        // The handler is registered in the static initializer, so it takes effect only once this
        // class is initialized. AOTPriorityInline becomes true only for O2 or O3. For example, O1
        // turns it off even though its default is true.
        SubstrateOptions.setOptimizeValueUpdateHandler((map, value) -> {
            AOTPriorityInline.update(map, value.isOneOf(SubstrateOptions.OptimizationLevel.O2, SubstrateOptions.OptimizationLevel.O3));
        });
    }

    public static final HostedOptionKey<Long> ReservedAuxiliaryImageBytes = new HostedOptionKey<>(0L);

    /**
     * As a folded method its result becomes a compile-time constant, so the option value must be
     * settled before code that calls it is compiled.
     */
    @Fold
    public static UnsignedWord getReservedAuxiliaryImageBytes() {
        // Null, zero and negative values all give 0. For example, -5 yields an unsigned 0 rather
        // than a huge unsigned word from reinterpreting the sign bit.
        Long value = ReservedAuxiliaryImageBytes.getValue();
        return WordFactory.unsigned((value != null && value > 0L) ? value : 0L);
    }

    public static final HostedOptionKey<Boolean> UseCompressedReferences = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> UseCompressedReferenceShift = new HostedOptionKey<>(true);

    @Fold
    public static boolean useCompressedReferences() {
        // The UseCompressedReferences flag alone cannot enable compression: spawned isolates must
        // also be on and the LLVM backend must be off.
        return SpawnIsolates.getValue() && !SubstrateOptions.useLLVMBackend() && UseCompressedReferences.getValue();
    }

    public static boolean useCompressedReferenceShift() {
        // The shift is only meaningful on top of compression, so turning off isolates or
        // compression also turns it off.
        return useCompressedReferences() && UseCompressedReferenceShift.getValue();
    }

    /**
     * The default is null, and both checks fire only for an explicit TRUE, so null and false
     * always pass. The GC check runs first, so a build with neither serial nor epsilon GC reports
     * that error even if the shift is also disabled.
     */
    public static final HostedOptionKey<Boolean> OptionalIdentityHashCodes = new HostedOptionKey<>(null, key -> {
        if (Boolean.TRUE.equals(key.getValue()) && !UseSerialGC.getValue() && !SubstrateOptions.UseEpsilonGC.getValue()) {
            throw new InterruptImageBuilding("The option '" + key.getName() + "' can only be used together with the serial ('--gc=serial') or the " +
                            "epsilon garbage collector ('--gc=epsilon').");
        }
        if (Boolean.TRUE.equals(key.getValue()) && !EnterpriseOptions.useCompressedReferenceShift()) {
            throw new InterruptImageBuilding(String.format("Option %s cannot be used together with %s or %s or %s.",
                            commandArgument(EnterpriseOptions.OptionalIdentityHashCodes, "+"), commandArgument(SpawnIsolates, "-"),
                            commandArgument(UseCompressedReferences, "-"),
                            commandArgument(UseCompressedReferenceShift, "-")));
        }

    });

    @APIOption(name = "G1", group = SubstrateOptions.GCGroup.class, customHelp = "G1 garbage collector")//
    public static final HostedOptionKey<Boolean> UseG1GC = new HostedOptionKey<Boolean>(false) {
        // Only enabling G1 has an effect. It switches off the serial and epsilon collectors,
        // forces isolates, VM-internal threads and the dedicated VM operation thread, and disables
        // compile-in-isolates support. Setting it back to false does not restore those values.
        protected void applyGCSettings(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                UseSerialGC.update(map, false);
                SubstrateOptions.UseEpsilonGC.update(map, false);
                SpawnIsolates.update(map, true);
                SubstrateOptions.AllowVMInternalThreads.update(map, true);
                SubstrateOptions.ConcealedOptions.UseDedicatedVMOperationThread.update(map, true);
                SubstrateOptions.ConcealedOptions.SupportCompileInIsolates.update(map, false);
            }
        }

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
            applyGCSettings(map, oldValue, newValue);
        }
    };

    /**
     * Protection keys need compressed references. The message names the two switches, isolates and
     * compression, whose negation causes this failure.
     */
    public static final HostedOptionKey<Boolean> ProtectionKeys = new HostedOptionKey<>(false, key -> {
        if (Boolean.TRUE.equals(key.getValue()) && !EnterpriseOptions.useCompressedReferences()) {
            throw new InterruptImageBuilding(String.format("Option %s cannot be used together with %s or %s.",
                            commandArgument(EnterpriseOptions.ProtectionKeys, "+"), commandArgument(SpawnIsolates, "-"),
                            commandArgument(UseCompressedReferences, "-")));
        }
    });

    public static final HostedOptionKey<Boolean> StackOverflowCheckInPrologue = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> SafepointCheckInEpilogue = new HostedOptionKey<>(true);

    public static final RuntimeOptionKey<Boolean> DumpMethodsData = new RuntimeOptionKey<>(false);

    public static final HostedOptionKey<Boolean> UseMethodChecks = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> CopyPrimitiveElementArrays = new HostedOptionKey<>(false);

    /**
     * Combines a validator, checkGraalOSRequirements, with an update handler that reconfigures
     * many other options when the flag is set.
     */
    public static final HostedOptionKey<Boolean> GraalOS = new HostedOptionKey<Boolean>(false, EnterpriseOptions::checkGraalOSRequirements) {
        protected void applyGraalOSSettings(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
            // The base update behaviour runs before any GraalOS-specific changes.
            super.onValueUpdate(map, oldValue, newValue);
            if (newValue) {

                // Each containsKey guard lets an explicit user setting win over the GraalOS
                // default. Only keys already present in the map when this handler runs count as
                // explicit.
                if (!map.containsKey(ReportUnsupportedElementsAtRuntime)) {
                    ReportUnsupportedElementsAtRuntime.update(map, true);
                }
                if (!map.containsKey(ExperimentalOptions.MaxReservedAddressSpaceSize)) {
                    ExperimentalOptions.MaxReservedAddressSpaceSize.update(map, 17179869184L);
                }
                if (!map.containsKey(CFI)) {
                    CFI.update(map, CFIOptions.SW);
                }
                if (!map.containsKey(StaticExecutableWithDynamicLibC)) {
                    StaticExecutableWithDynamicLibC.update(map, true);
                }
                // The linker option is updated unconditionally, unlike the guarded defaults above.
                NativeLinkerOption.update(map, "-pie");

                // This reads CFI after the default above may have set it. So unless the user chose
                // another CFI mode, swcfi is true and the musl-swcfi variants are picked.
                boolean swcfi = CFI.getValueOrDefault(map) == CFIOptions.SW;
                // The libc name, the host libc system property and the library path rewrite are
                // all skipped when UseLibC was given explicitly.
                if (!map.containsKey(UseLibC)) {
                    String libcName = swcfi ? "musl-swcfi" : "musl";
                    UseLibC.update(map, libcName);
                    System.setProperty("substratevm.HostLibC", libcName);

                    // A library path is required here: a missing map entry or a null value list
                    // both abort with the same user error.
                    LocatableMultiOptionValue clibrarypath = (LocatableMultiOptionValue) map.get(CLibraryPath);
                    if (clibrarypath == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", commandArgument(CLibraryPath, ""), commandArgument(EnterpriseOptions.GraalOS, "+"));
                    }
                    List<Path> values = clibrarypath.values();
                    if (values == null) {
                        throw UserError.abort("'%s' must be set when building with '%s'.", commandArgument(CLibraryPath, ""), commandArgument(EnterpriseOptions.GraalOS, "+"));
                    }
                    /* Library directories ending in "glibc" are replaced by their sibling for the selected libc. */
                    LocatableMultiOptionValue newclibpath = LocatableMultiOptionValue.Paths.buildWithCustomDelimiter(clibrarypath.getDelimiter());
                    // Path.endsWith compares whole name elements. With libcName musl,
                    // /opt/lib/glibc becomes /opt/lib/musl, while /opt/lib/myglibc is copied
                    // unchanged.
                    for (Path value : values) {
                        if (value.endsWith("glibc")) {
                            Path parent = value.getParent();
                            // A bare relative glibc has no parent to resolve a sibling from, so
                            // the build aborts and shows the full original path list.
                            if (parent == null) {
                                throw UserError.abort("Invalid top-level directory for '%s' in '%s'.",
                                                value,
                                                commandArgument(CLibraryPath, values.stream().map(Object::toString).collect(Collectors.joining(clibrarypath.getDelimiter()))));
                            }
                            newclibpath.valueUpdate(parent.resolve(libcName));
                        } else {
                            newclibpath.valueUpdate(value);
                        }
                    }
                    // The rebuilt value replaces the old entry and keeps the original delimiter.
                    map.put(CLibraryPath, newclibpath);
                }

                // With software CFI and no explicit compiler, clang is taken from the
                // lib/toolchains/musl-swcfi/bin directory under java.home.
                if (swcfi && !map.containsKey(CCompilerPath)) {
                    String libcName = "musl-swcfi";
                    Path path = Paths.get(System.getProperty("java.home")).resolve(Paths.get("lib", "toolchains", libcName, "bin", "clang"));
                    // The path must exist, and it is then resolved to its real location so
                    // symlinks are followed. A missing file and a failed resolution are both
                    // reported as internal errors, not user errors.
                    if (path != null && Files.exists(path)) {
                        try {
                            path = path.toRealPath();
                        } catch (IOException e) {
                            throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", libcName, path);
                        }
                        CCompilerPath.update(map, path.toString());
                    } else {
                        throw VMError.shouldNotReachHere("Toolchain compiler \"%s\" not found in %s", libcName, path);
                    }
                }

                // Container support is always switched off when GraalOS is enabled, whatever the
                // user set.
                UseContainerSupport.update(map, false);
            }
        }

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
            applyGraalOSSettings(map, oldValue, newValue);
        }
    };

    private static void checkGraalOSRequirements(HostedOptionKey<Boolean> key) {
        // The validator works on the final value, so these requirements are checked after all
        // update handlers have run. The checks are the target platform, then
        // NoDirectRelocationsInText, then StaticExecutableWithDynamicLibC.
        if (key.getValue()) {
            if (!Platform.includedIn(LINUX_AMD64.class)) {
                throw UserError.abort("Invalid option '%s'. Needs to be enabled for GraalOS.", commandArgument(key, key.getValue() ? "+" : "-"));
            }

            if (!NoDirectRelocationsInText.getValue()) {
                throw UserError.abort("Invalid option '%s'. Needs to be enabled for GraalOS.", commandArgument(NoDirectRelocationsInText, "-"));
            }

            if (!StaticExecutableWithDynamicLibC.getValue()) {
                throw UserError.abort("Invalid option '%s'. Needs to be enabled for GraalOS.", commandArgument(StaticExecutableWithDynamicLibC, "-"));
            }
        }
    }

    /**
     * The default of 0 passes the check, and any negative value stops image building.
     */
    public static final HostedOptionKey<Integer> MaxRuntimeCodeOffsetInstructions = new HostedOptionKey<>(0, key -> {
        if (key.getValue() < 0) {
            throw new InterruptImageBuilding(String.format("Option %s cannot be negative.", commandArgument(EnterpriseOptions.MaxRuntimeCodeOffsetInstructions, "+")));
        }
    });

    public static boolean compileInPerThreadReusedIsolates() {
        // Both conditions are required: compilation in isolates must be active, and the
        // experimental reuse flag, on by default, must be set.
        return shouldCompileInIsolates() && ExperimentalOptions.CompileInPerThreadReusedIsolates.getValue();
    }

    public static class ExperimentalOptions {
        public static final HostedOptionKey<Long> MaxReservedAddressSpaceSize = new HostedOptionKey<>(0L);

        /**
         * Marked as relevant for compilation isolates, so this runtime option is considered when
         * configuring those isolates.
         */
        public static final RuntimeOptionKey<Boolean> CompileInPerThreadReusedIsolates = new RuntimeOptionKey<>(true, RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

        public static final HostedOptionKey<Boolean> UseStringInlining = new HostedOptionKey<Boolean>(false) {
            protected void applyStringSubstitutions(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                // String substitutions are emitted only when string inlining is off and the
                // backend is not llvm. For example, the default false with a non-llvm backend
                // gives true. The backend is read from the map at the time of this update.
                EmitStringSubstitutions.update(map, !newValue && !SubstrateOptions.CompilerBackend.getValueOrDefault(map).equals("llvm"));
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                applyStringSubstitutions(map, oldValue, newValue);
            }
        };
    }

    public static class EngineCacheOptions {
        public static final HostedOptionKey<Boolean> AuxiliaryEngineCache = new HostedOptionKey<>(false);
    }

    public static class GraphPrinterOptions {
        public static final OptionKey<Integer> flowTrackingLimit = new OptionKey<>(0);
        public static final OptionKey<Integer> accessChainLimit = new OptionKey<>(0);
        public static final OptionKey<Boolean> pointsToTracking = new OptionKey<Boolean>(false) {
            protected void applyPointsToTracking(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                // Enabling points-to tracking turns on both access-chain and input-flow tracking.
                // Disabling it leaves them as they were.
                if (newValue) {
                    TrackAccessChain.update(map, true);
                    TrackInputFlows.update(map, true);
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> map, Boolean oldValue, Boolean newValue) {
                applyPointsToTracking(map, oldValue, newValue);
            }
        };
    }
}
