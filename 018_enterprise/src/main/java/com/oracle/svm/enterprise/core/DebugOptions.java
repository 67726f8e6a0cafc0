/*
 * Declares enterprise option keys for debug info, inlining, compressed references, memory
 * protection and the G1 collector, plus accessors that derive effective settings from them.
 * Several keys override onValueUpdate so that setting one option rewrites others in the same
 * values map: Debug sets RuntimeDebugInfo and, on Windows, DeleteLocalSymbols; UseG1GC switches
 * off the other collectors and switches on isolates and helper threads; UseStringInlining toggles
 * EmitStringSubstitutions; ProtectionKeys forces SpawnIsolates and ExtendedLinuxHeaders. A static
 * initializer connects the Optimize and GenerateDebugInfo handlers of SubstrateOptions to these
 * keys.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.OS;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.core.option.RuntimeOptionKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Enterprise options for debug info, inlining, compressed references, the G1 collector and
 * related image features.
 */
public class DebugOptions {

    /**
     * Defaults to true, but the Optimize handler below rewrites it to whether the optimization
     * level is above 1.
     */
    public static final HostedOptionKey<Boolean> AOTPriorityInline = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> UsePartialEscapeSelectiveInlining = new HostedOptionKey<>(true);

    /**
     * Integer debug level, default 0. Its update handler propagates the level to other keys, so it
     * is normally set through GenerateDebugInfo and the handler installed in the static block.
     */
    public static final HostedOptionKey<Integer> Debug = new HostedOptionKey<Integer>(0) {
        @SuppressWarnings("all")
        @Override
        protected void onValueUpdate(EconomicMap values, Integer oldValue, Integer newValue) {
            // The override receives a raw EconomicMap; it forwards to a typed helper so that the
            // update calls below compile against OptionKey keys.
            applyDebugValue(values, oldValue, newValue);
        }

        protected void applyDebugValue(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            // Only levels above 1 enable runtime debug info: 2 gives true, 0 or 1 give false.
            RuntimeDebugInfo.update(values, newValue > 1);
            if (OS.WINDOWS.isCurrent()) {
                // On Windows, level 0 sets DeleteLocalSymbols to true and any other level sets it
                // to false; on other systems that option is left alone.
                SubstrateOptions.DeleteLocalSymbols.update(values, newValue == 0);
            }
        }
    };

    public static final HostedOptionKey<LocatableMultiOptionValue.Strings> SourceSearchPath = new HostedOptionKey<>(new LocatableMultiOptionValue.Strings());

    @Fold
    public static boolean getSourceLevelDebug() {
        return SourceLevelDebug.getValue();
    }

    /**
     * Returns false on any platform other than Linux, whatever RuntimeDebugInfo holds.
     */
    @Fold
    public static boolean useRuntimeDebugInfo() {
        if (Platform.includedIn(Platform.LINUX.class)) {
            return RuntimeDebugInfo.getValue();
        } else {
            // JIT debug info is currently supported on Linux only.
            return false;
        }
    }

    /**
     * A null default means "not set", which getRuntimeSourceDestDir takes as the signal to use the
     * sources directory under the image home.
     */
    static final RuntimeOptionKey<String> RuntimeSourceDestDir = new RuntimeOptionKey<>(null);

    /**
     * With the option unset in a built executable at /opt/app/bin/app, the image home is
     * /opt/app/bin and the result is /opt/app/bin/sources.
     */
    public static Path getRuntimeSourceDestDir() {
        String destDirString = RuntimeSourceDestDir.getValue();
        if (destDirString != null) {
            return Paths.get(destDirString);
        }
        return ImageSourcePaths.getImageHome().resolve("sources");
    }

    @Fold
    public static Predicate<String> getSourceLevelDebugFilter() {
        return packagePrefixPredicate(SourceLevelDebugFilter.getValue().values());
    }

    /**
     * Returns a predicate over class names that accepts every name when the list is empty, and
     * otherwise only names starting with one of the listed prefixes.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static Predicate<String> packagePrefixPredicate(List<String> values) {
        if (values.isEmpty()) {
            return clazz -> true;
        }
        // Each entry may hold several comma-separated prefixes: ["com.foo,org.bar"] gives the
        // prefixes com.foo and org.bar. The match is a plain string prefix test, so com.foo also
        // accepts com.foobar.Baz.
        List<String> prefixes = OptionUtils.flatten(",", values);
        return clazz -> {
            for (String prefix : prefixes) {
                if (clazz.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * Defaults to false; the Optimize handler sets it to true when the optimization level is below
     * 1.
     */
    public static final HostedOptionKey<Boolean> SourceLevelDebug = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Boolean> RuntimeDebugInfo = new HostedOptionKey<>(false);

    public static final HostedOptionKey<LocatableMultiOptionValue.Strings> SourceLevelDebugFilter = new HostedOptionKey<>(new LocatableMultiOptionValue.Strings());

    public static final HostedOptionKey<Boolean> UseImagebuildDebugSections = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Integer> ReservedAuxiliaryImageBytes = new HostedOptionKey<>(0);

    @Fold
    public static UnsignedWord getReservedAuxiliaryImageBytes() {
        Integer result = ReservedAuxiliaryImageBytes.getValue();
        // Null, zero and negative values all become 0: -5 gives 0, and 4096 gives 4096.
        return WordFactory.unsigned(result != null && result > 0 ? result : 0L);
    }

    /**
     * Exposed to users as the G1 choice in the GC option group; the override below adjusts the
     * related options whenever the value is set.
     */
    @APIOption(name = "G1", group = SubstrateOptions.GCGroup.class, customHelp = "G1 garbage collector")//
    public static final HostedOptionKey<Boolean> UseG1GC = new HostedOptionKey<Boolean>(false) {
        @SuppressWarnings("all")
        @Override
        protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
            applyG1Settings(values, oldValue, newValue);
        }

        protected void applyG1Settings(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Only enabling acts. Setting false leaves the other collectors and isolate settings
            // as they were, so it does not restore SerialGC.
            if (newValue) {
                SubstrateOptions.UseSerialGC.update(values, false);
                SubstrateOptions.UseEpsilonGC.update(values, false);
                SubstrateOptions.SpawnIsolates.update(values, true);
                SubstrateOptions.UseDedicatedVMOperationThread.update(values, true);
                SubstrateOptions.UseReferenceHandlerThread.update(values, true);
                SubstrateOptions.ConcealedOptions.SupportCompileInIsolates.update(values, false);
            }
        }
    };

    public static final HostedOptionKey<Boolean> StripDebugInfo = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> UseCompressedReferences = new HostedOptionKey<>(true);

    @Fold
    public static boolean useCompressedReferences() {
        // All three conditions must hold. For example, with UseCompressedReferences true but
        // SpawnIsolates false, the result is false.
        return SubstrateOptions.SpawnIsolates.getValue() && !SubstrateOptions.useLLVMBackend() && UseCompressedReferences.getValue();
    }

    /** Compilation in isolates that uses one reusable isolate per compilation thread. */
    public static boolean useCompileInPerThreadReusedIsolates() {
        // Requires both compilation in isolates and the per-thread reuse option; either one being
        // false gives false.
        return SubstrateOptions.shouldCompileInIsolates() && InliningOptions.CompileInPerThreadReusedIsolates.getValue();
    }

    public static final HostedOptionKey<Boolean> UseCompressedReferenceShift = new HostedOptionKey<>(true);

    /**
     * A one-way switch for the whole process: once set by disableStringInlining, nothing in this
     * class clears it again.
     */
    private static boolean stringInliningDisabled = false;

    /**
     * String inlining is used when the option is enabled and it was not switched off through
     * {@link #disableStringInlining()}.
     */
    @Fold
    public static boolean useStringInlining() {
        // Returns false after disableStringInlining, even when the UseStringInlining option is
        // true.
        return InliningOptions.UseStringInlining.getValue() && !stringInliningDisabled;
    }

    public static void disableStringInlining() {
        stringInliningDisabled = true;
    }

    public static class InliningOptions {
        /**
         * Runtime key, default true. It only has an effect when shouldCompileInIsolates also holds
         * (see useCompileInPerThreadReusedIsolates).
         */
        public static final RuntimeOptionKey<Boolean> CompileInPerThreadReusedIsolates = new RuntimeOptionKey<>(true);

        /**
         * Default false, so unless the option is changed EmitStringSubstitutions keeps whatever
         * value it already had, since the handler runs only on updates.
         */
        public static final HostedOptionKey<Boolean> UseStringInlining = new HostedOptionKey<Boolean>(false) {
            @SuppressWarnings("all")
            @Override
            protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
                applyStringSubstitutions(values, oldValue, newValue);
            }

            protected void applyStringSubstitutions(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                boolean useStringInlining = newValue;
                // String substitutions are emitted only while string inlining is off.
                if (useStringInlining) {
                    GraalOptions.EmitStringSubstitutions.update(values, false);
                } else {
                    GraalOptions.EmitStringSubstitutions.update(values, true);
                }
            }
        };
    }

    /**
     * Also forced on by the ProtectionKeys handler whenever protection keys are enabled.
     */
    public static final HostedOptionKey<Boolean> ExtendedLinuxHeaders = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Boolean> ProtectionKeys = new HostedOptionKey<Boolean>(false) {
        @SuppressWarnings("all")
        @Override
        protected void onValueUpdate(EconomicMap values, Boolean oldValue, Boolean newValue) {
            applyProtectionKeySettings(values, oldValue, newValue);
        }

        protected void applyProtectionKeySettings(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
            // Runs the inherited update handling first, so whatever the base key does on update
            // still happens before the extra settings below.
            super.onValueUpdate(values, oldValue, newValue);
            if (newValue) {
                // Protection keys need isolates and the Linux-specific headers, so enabling them
                // turns both on; disabling leaves both unchanged.
                SubstrateOptions.SpawnIsolates.update(values, true);
                ExtendedLinuxHeaders.update(values, true);
            }
        }
    };

    public static final HostedOptionKey<Boolean> StackOverflowCheckInPrologue = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> SafepointCheckInEpilogue = new HostedOptionKey<>(true);

    /**
     * A runtime key, unlike the hosted keys around it, so it is read in the running image rather
     * than fixed at build time.
     */
    public static final RuntimeOptionKey<Boolean> DumpMethodsData = new RuntimeOptionKey<>(false);

    /*
     * Installs the handlers that map the Optimize and GenerateDebugInfo option values onto the
     * options of this class.
     */
    static {
        // Maps the optimization level onto two keys. Level 0 gives SourceLevelDebug true and
        // AOTPriorityInline false; level 1 turns both off; level 2 gives SourceLevelDebug false
        // and AOTPriorityInline true.
        SubstrateOptions.setOptimizeValueUpdateHandler((values, oldValue, newValue) -> {
            SourceLevelDebug.update(values, newValue < 1);
            AOTPriorityInline.update(values, newValue > 1);
        });

        // The debug info handler is not installed on Windows or aarch64.
        if (OS.getCurrent() != OS.WINDOWS && !SubstrateUtil.getArchitectureName().equals("aarch64")) {
            // Negative and non-negative levels take different paths. A value of -2 runs the
            // default handler with 2 and stores 2 in GenerateDebugInfo. A value of 2 stores 0 in
            // GenerateDebugInfo and routes 2 into Debug, which then turns RuntimeDebugInfo on.
            SubstrateOptions.setDebugInfoValueUpdateHandler((values, oldValue, newValue) -> {
                if (newValue < 0) {
                    SubstrateOptions.defaultDebugInfoValueUpdateHandler(values, oldValue, -newValue);
                    values.put(SubstrateOptions.GenerateDebugInfo, -newValue);
                } else {
                    // GenerateDebugInfo is zeroed so that the default handling stays off; the
                    // requested level is carried by Debug instead.
                    values.put(SubstrateOptions.GenerateDebugInfo, 0);
                    Debug.update(values, newValue);
                }
            });
        }
    }
}
