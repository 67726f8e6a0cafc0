/*
 * Image singleton that writes the run-time profiling data in iprof form to a caller's stream and
 * can clear the collected data. The dump method writes only when a ProfilingData singleton is
 * registered, and reset clears the JFR sampler and ProfilingData singletons when they exist. The
 * deprecated start and finish pair stores a stream and later dumps to it. The hasStarted flag
 * changes only inside assert statements, so it is tracked only when assertions are enabled.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.enterprise.profiling.framework.ExperimentalOptions;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.shared.singletons.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredImageSingleton
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, layeredInstallationKind = SingletonLayeredInstallationKind.Duplicable.class, other = BuiltinTraits.PartiallyLayerAware.class)
public class PGOProfilingSupport {

    /**
     * Set by start and read by finish; dump uses its own argument and ignores this field.
     */
    private OutputStream outputStream;
    private final AtomicBoolean hasStarted = new AtomicBoolean();

    @Fold
    public static PGOProfilingSupport instance() {
        return ImageSingletons.lookup(PGOProfilingSupport.class);
    }

    @Deprecated
    public void start(OutputStream stream) {
        // Reset must run before the flag is set, because reset asserts that nothing has started.
        reset();
        assert !hasStarted.compareAndExchange(false, true) : "The profile stream has already started.";
        this.outputStream = stream;
    }

    @Deprecated
    public void finish() {
        assert outputStream != null;
        // The flag goes back to false before dumping, because dump asserts that nothing has
        // started.
        assert hasStarted.compareAndExchange(true, false) : "The profile stream was not started.";
        dump(outputStream);
    }

    public void reset() {
        assert !hasStarted.get() : "Cannot reset when profile stream has started";
        if (ImageSingletons.contains(ProfilingJFRSampler.class)) {
            ProfilingJFRSampler.singleton().reset();
        }
        if (ImageSingletons.contains(ProfilingData.class)) {
            ProfilingData.singleton().reset();
        }
    }

    public void dump(OutputStream stream) {
        assert !hasStarted.get() : "Cannot dump when profile stream has started";
        if (ImageSingletons.contains(ProfilingData.class)) {
            dumpProfilingRuntimeData(stream);
        }
    }

    private static void dumpProfilingRuntimeData(OutputStream stream) {
        // Try-with-resources closes the writer and therefore the caller's stream once the dump
        // ends. Any failure, including an I/O error, is passed to VMError.shouldNotReachHere.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream)) {
            ProfilingData profilingData = ProfilingData.singleton();
            boolean includeException = ProfileDumper.Options.ProfilesIncludeException.getValue();
            // With the Instanceof experimental option, the dumper that also writes instanceof
            // profiles is chosen; otherwise the default one is. Both get the same method id
            // mapping and exception flag.
            var dumper = profilingData.experimentalOptions().hasEnabled(ExperimentalOptions.Values.Instanceof)
                            ? new ProfileDumper.Experimental.WithInstanceOfProfiles(profilingData, ProfilingData.toAnalysisMethodId(), includeException)
                            : ProfileDumper.createDefault(profilingData, ProfilingData.toAnalysisMethodId(), includeException);
            dumper.dumpIprof(writer);
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }
}
