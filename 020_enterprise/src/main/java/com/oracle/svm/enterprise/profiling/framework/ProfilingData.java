package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.core.annotate.StringFormatIntrinsic;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;
import com.oracle.svm.enterprise.profiling.ProfilingFrameMethodInfo;

import java.util.function.Function;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Container for {@link CommonInstrumentationData common instrumentation data}, {@link Metadata
 * analysis metadata}, and {@link SamplingData sampling data}. The {@link Metadata} field must be
 * filled with analysis metadata before it is used.
 * <p>
 * Singleton instance of the {@link ProfilingData} is passed to {@link ProfileDumper} by the
 * shutdown hook, which writes the recorded profiles to the profile file.
 *
 * @see ProfileDumper
 */
public final class ProfilingData implements ProfileDumper.DumpableData {

    /**
     * With Fold, calls can be replaced by the singleton constant at compile time instead of a
     * runtime lookup.
     */
    @Fold
    public static ProfilingData singleton() {
        return ImageSingletons.lookup(ProfilingData.class);
    }

    /**
     * Container for instrumentation-based profiling counters.
     */
    private final CommonInstrumentationData instrumentationData;

    /**
     * Container for profiles recorded by sampling.
     */
    private final SamplingData samplingData;

    /**
     * See {@link PeriodicProfileDumper}.
     */
    private final PeriodicProfileDumper periodicProfileDumper;

    /**
     * Whether instanceof profiles are dumped.
     */
    private final boolean profileInstanceOf;

    public ProfilingData(CommonInstrumentationData instrumentationData, SamplingData samplingData, boolean profileInstanceOf) {
        this.instrumentationData = instrumentationData;
        this.samplingData = samplingData;
        this.periodicProfileDumper = new PeriodicProfileDumper();
        this.profileInstanceOf = profileInstanceOf;
    }

    @StringFormatIntrinsic
    private Metadata metadata;

    public Metadata metadata() {
        return metadata;
    }

    public CommonInstrumentationData commonInstrumentationData() {
        return instrumentationData;
    }

    public PeriodicProfileDumper periodicProfileDumper() {
        return periodicProfileDumper;
    }

    @Override
    public SamplingData samplingData() {
        return samplingData;
    }

    /**
     * Must be called before any dump. Until then metadata() returns null, and a dump fails at the
     * types section; dumpToFile catches that failure and only prints it.
     */
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public static RuntimeSupport.Hook getShutdownHook() {
        // The profile is written only when the hook receives true; any other call returns
        // immediately.
        return isInitialization -> {
            if (!isInitialization) {
                return;
            }
            // profileInstanceOf selects the experimental dumper, which adds instanceOfProfiles and
            // changes the version string.
            ProfileDumper.dumpToFile(
                    singleton().profileInstanceOf
                            ? new ProfileDumper.Experimental.WithInstanceOfProfiles(singleton(), toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue())
                            : ProfileDumper.createDefault(singleton(), toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue()),
                    ProfilingRuntimeProfile.getPath(),
                    ProfilingRuntimeProfile.Options.ProfilingDumpVerbose.getValue());
        };
    }

    /**
     * Without a CallStackFrameMethodInfo singleton, the returned function throws
     * IllegalStateException. That happens only when a sample with a positive value is written, and
     * dumpToFile catches it.
     */
    public static Function<Integer, Integer> toAnalysisMethodId() {
        if (ImageSingletons.contains(CallStackFrameMethodInfo.class)) {
            return ((ProfilingFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class))::toAnalysisId;
        } else {
            return id -> {
                throw new IllegalStateException();
            };
        }
    }

    /**
     * Resets the instrumentation counters.
     */
    public void reset() {
        // Clears only the instrumentation counters; sampling data and metadata are untouched.
        instrumentationData.storage().reset();
    }
}
