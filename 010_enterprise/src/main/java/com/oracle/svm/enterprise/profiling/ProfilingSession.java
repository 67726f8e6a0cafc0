package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.core.sampler.ProfilingSampler;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * A session represents a single collection period, taking place between {@code start} and
 * {@code finish}. {@code start} resets the profile data and the sampler, {@code finish} dumps the
 * {@link ProfilingRuntimeProfile} into the stream given to {@code start}.
 */
@AutomaticallyRegisteredImageSingleton
public class ProfilingSession {

    /** The {@link OutputStream} to write the profile after the session finished. */
    private OutputStream profileStream;

    /**
     * Folded at image build time, so compiled callers embed the singleton as a constant instead of
     * looking it up at run time.
     */
    @Fold
    public static ProfilingSession instance() {
        return ImageSingletons.lookup(ProfilingSession.class);
    }

    /**
     * Only one session may be {@code started} at a time.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * The state checks use assert, so with assertions disabled a second start silently replaces
     * the stream and resets the data again.
     */
    public void start(OutputStream stream) {
        assert !started.compareAndExchange(false, true) : "The profile stream has already started.";
        this.profileStream = stream;
        // The profile data is reset before the sampler so both begin the new session from empty
        // state.
        ProfilingRuntimeProfile.instance().data().reset();
        // The sampler is optional; without a registered ProfilingSampler only the counter data is
        // reset.
        if (ImageSingletons.contains(ProfilingSampler.class)) {
            ImageSingletons.lookup(ProfilingSampler.class).reset();
        }
    }

    public void finish() throws IOException {
        assert profileStream != null;
        // The started flag is cleared before dumping, so a failing dump still leaves the session
        // finished and a new start is allowed.
        assert started.compareAndExchange(true, false) : "The profile stream was not started.";
        ProfilingRuntimeProfile.instance().dump(profileStream);
    }
}
