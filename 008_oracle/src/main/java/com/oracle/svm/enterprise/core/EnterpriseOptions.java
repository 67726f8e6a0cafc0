/*
 * Declares hosted (build-time) and runtime option keys plus accessors that combine them with
 * SubstrateOptions. A static initializer ties priority inlining to the optimization level.
 * Value-update hooks change dependent options when a key is set, and validators stop the image
 * build on option pairs that do not fit together. Accessors marked with Fold are evaluated once at
 * compile time and replaced by their constant result.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.InterruptImageBuilding;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.Platform;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class EnterpriseOptions {

    public static final HostedOptionKey<Boolean> AOTPriorityInline = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> UsePartialEscapeSelectiveInlining = new HostedOptionKey<>(false);

    /**
     * Several values can be given in one argument, split on the platform path separator, such as
     * ':' on Linux and ';' on Windows.
     */
    public static final HostedOptionKey<LocatableMultiOptionValue.Paths> SourceSearchPath = new HostedOptionKey<>(LocatableMultiOptionValue.Paths.buildWithCustomDelimiter(File.pathSeparator));

    /**
     * Defaults to null, which makes getSourceDestDir fall back to the build-path default.
     */
    static final RuntimeOptionKey<String> RuntimeSourceDestDir = new RuntimeOptionKey<>(null, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

    public static final HostedOptionKey<Boolean> RuntimeDebugInfo = new HostedOptionKey<>(false);

    static {
        // Called with the option map and the chosen optimization level. AOTPriorityInline becomes
        // true only at O2, so at any other level it is set to false despite its default of true.
        SubstrateOptions.setOptimizeValueUpdateHandler((valueMap, optimizationLevel) ->
                AOTPriorityInline.update(valueMap, optimizationLevel == SubstrateOptions.OptimizationLevel.O2));
    }

    @Fold
    public static boolean useRuntimeDebugInfo() {
        // Off on every platform other than Linux, whatever RuntimeDebugInfo is set to.
        if (Platform.includedIn(Platform.LINUX.class)) {
            return RuntimeDebugInfo.getValue();
        } else {
            return false;
        }
    }

    public static class IsolateAndInliningOptions {

        public static final RuntimeOptionKey<Boolean> CompileInPerThreadReusedIsolates = new RuntimeOptionKey<>(true, RuntimeOptionKey.RuntimeOptionKeyFlag.RelevantForCompilationIsolates);

        /**
         * Setting this key also rewrites EmitStringSubstitutions in the same option map.
         */
        public static final HostedOptionKey<Boolean> UseStringInlining = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // The backend name is read from the same map, with a fallback to its default if
                // unset.
                boolean llvmBackend = SubstrateOptions.CompilerBackend.getValueOrDefault(values).equals("llvm");
                // String substitutions stay on only when inlining is off and the backend is not
                // llvm. For example, inlining on gives false, inlining off with llvm gives false,
                // and inlining off with any other backend gives true.
                GraalOptions.EmitStringSubstitutions.update(values, !newValue && !llvmBackend);
            }
        };
    }

    public static Path getSourceDestDir() {
        String value = RuntimeSourceDestDir.getValue();
        // An explicit runtime directory takes precedence; otherwise sources go to a "sources"
        // folder under the image build directory (the executable's directory at run time).
        if (value != null) {
            return Paths.get(value);
        }
        return ImageBuildPaths.baseDirectory().resolve("sources");
    }

    public static final HostedOptionKey<Long> ReservedAuxiliaryImageBytes = new HostedOptionKey<>(0L);

    @Fold
    public static UnsignedWord getReservedAuxiliaryImageBytes() {
        // Unset, zero or negative values all give zero bytes. For example, -5 gives 0 and 4096
        // gives 4096.
        Long value = ReservedAuxiliaryImageBytes.getValue();
        long bytes = (value != null && value > 0) ? value : 0L;
        return WordFactory.unsigned(bytes);
    }

    // compressed references
    public static final HostedOptionKey<Boolean> UseCompressedReferences = new HostedOptionKey<>(true);

    /**
     * The shift only takes effect when compressed references are in use, as
     * isCompressedReferenceShiftEnabled checks.
     */
    public static final HostedOptionKey<Boolean> UseCompressedReferenceShift = new HostedOptionKey<>(true);

    @Fold
    public static boolean useCompressedReferences() {
        // Compressed references require SpawnIsolates and are not used with the LLVM backend
        return SubstrateOptions.SpawnIsolates.getValue() && !SubstrateOptions.useLLVMBackend() && UseCompressedReferences.getValue();
    }

    /**
     * Unlike useCompressedReferences, this accessor is not folded; it re-reads both conditions on
     * each call.
     */
    public static boolean isCompressedReferenceShiftEnabled() {
        return useCompressedReferences() && UseCompressedReferenceShift.getValue();
    }

    /**
     * Requires both compilation in isolates and the per-thread reused isolate option; if either is
     * off, the result is false.
     */
    public static boolean useCompileInPerThreadReusedIsolates() {
        return SubstrateOptions.shouldCompileInIsolates() && IsolateAndInliningOptions.CompileInPerThreadReusedIsolates.getValue();
    }

    /**
     * The validator rejects any GC other than serial or epsilon when the option is enabled.
     * Enabling it further requires compressed references with shift, and the error lists the three
     * options whose disabling breaks that.
     */
    public static final HostedOptionKey<Boolean> OptionalIdentityHashCodes = new HostedOptionKey<>(null, key -> {
        // The key defaults to null, so both checks pass when it is left unset. Only an explicit
        // true is rejected when neither serial nor epsilon GC is selected.
        if (Boolean.TRUE.equals(key.getValue()) && !(Boolean) SubstrateOptions.UseSerialGC.getValue() && !(Boolean) SubstrateOptions.UseEpsilonGC.getValue()) {
            throw new InterruptImageBuilding("The option '" + key.getName() + "' can only be used together with the serial ('--gc=serial') or the epsilon garbage collector ('--gc=epsilon').");
        }
        // This check runs after the GC check, so a build breaking both rules reports the GC error.
        // The "+" and "-" arguments render each option in its enabled or disabled command form.
        if (Boolean.TRUE.equals(key.getValue()) && !isCompressedReferenceShiftEnabled()) {
            throw new InterruptImageBuilding(String.format("Option %s cannot be used together with %s or %s or %s.",
                    SubstrateOptionsParser.commandArgument(EnterpriseOptions.OptionalIdentityHashCodes, "+"),
                    SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"),
                    SubstrateOptionsParser.commandArgument(UseCompressedReferences, "-"),
                    SubstrateOptionsParser.commandArgument(UseCompressedReferenceShift, "-")));
        }
    });

    @APIOption(name = "G1", group = SubstrateOptions.GCGroup.class, customHelp = "G1 garbage collector")//
    public static final HostedOptionKey<Boolean> UseG1GC = new HostedOptionKey<Boolean>(false) {
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Enabling G1 turns off the serial and epsilon collectors, turns on spawned isolates,
            // VM-internal threads and a dedicated VM-operation thread, and turns off
            // compile-in-isolates support. Setting it to false leaves those options as they are.
            if (newValue) {
                SubstrateOptions.UseSerialGC.update(values, false);
                SubstrateOptions.UseEpsilonGC.update(values, false);
                SubstrateOptions.SpawnIsolates.update(values, true);
                SubstrateOptions.AllowVMInternalThreads.update(values, true);
                SubstrateOptions.ConcealedOptions.UseDedicatedVMOperationThread.update(values, true);
                SubstrateOptions.ConcealedOptions.SupportCompileInIsolates.update(values, false);
            }
        }
    };

    /**
     * Protection keys require compressed references.
     */
    public static final HostedOptionKey<Boolean> ProtectionKeys = new HostedOptionKey<>(false, key -> {
        // For example, disabling SpawnIsolates or UseCompressedReferences, or using the LLVM
        // backend, makes useCompressedReferences false. An enabled ProtectionKeys then interrupts
        // the build.
        if (Boolean.TRUE.equals(key.getValue()) && !useCompressedReferences()) {
            throw new InterruptImageBuilding(String.format("Option %s cannot be used together with %s or %s.",
                    SubstrateOptionsParser.commandArgument(EnterpriseOptions.ProtectionKeys, "+"),
                    SubstrateOptionsParser.commandArgument(SubstrateOptions.SpawnIsolates, "-"),
                    SubstrateOptionsParser.commandArgument(UseCompressedReferences, "-")));
        }
    });

    public static final HostedOptionKey<Boolean> StackOverflowCheckInPrologue = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> SafepointCheckInEpilogue = new HostedOptionKey<>(true);

    /**
     * A runtime key, unlike the hosted keys around it, so it can be set when the image runs.
     */
    public static final RuntimeOptionKey<Boolean> DumpMethodsData = new RuntimeOptionKey<>(false);

    public static final HostedOptionKey<Boolean> UseMethodChecks = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> GraalOS = new HostedOptionKey<>(false);
}
