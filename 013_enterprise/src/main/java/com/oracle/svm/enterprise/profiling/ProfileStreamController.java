/*
 * Brackets one profile collection on a stream that the caller supplies. start clears the
 * accumulated path counters and any registered sampler, then remembers the stream, and finish
 * writes the runtime profile to that stream. One AtomicBoolean records whether a collection is
 * running. reset and dump assert that none is, so the expected order is start then finish, with
 * standalone reset or dump calls only outside that window.
 */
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
 * Controls profile stream accesses.
 */
@AutomaticallyRegisteredImageSingleton
public class ProfileStreamController {

    @Fold
    public static ProfileStreamController instance() {
        return ImageSingletons.lookup(ProfileStreamController.class);
    }

    private OutputStream outputStream;
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Starts a collection of a profile on the provided stream.
     */
    public void start(OutputStream stream) {
        // ensure any preexisting data gets flushed
        reset();
        // compareAndExchange returns the previous value and sets the flag to true, so the
        // assertion fails when a collection is already running. It is placed after reset because
        // reset asserts that no collection has started.
        assert !started.compareAndExchange(false, true) : "The profile stream has already started.";
        this.outputStream = stream;
    }

    /**
     * Finishes a running collection started by {@link ProfileStreamController#start} and writes the
     * profile to the output stream.
     */
    public void finish() throws IOException {
        assert outputStream != null;
        // Clears the flag only if it was set, so calling finish without a matching start trips the
        // assertion. The flag is cleared before dump because dump asserts that no collection is
        // running.
        assert started.compareAndExchange(true, false) : "The profile stream was not started.";
        dump(outputStream);
    }

    public void reset() {
        assert !started.get() : "Cannot reset when profile stream has started";
        // Path counters are flushed first. The sampler lookup is guarded because a
        // ProfilingSampler singleton may not be registered.
        ProfilingRuntimeProfile.instance().data().flushPathCounters();
        if (ImageSingletons.contains(ProfilingSampler.class)) {
            ImageSingletons.lookup(ProfilingSampler.class).reset();
        }
    }

    public void dump(OutputStream outputStream) throws IOException {
        assert !started.get() : "Cannot dump when profile stream has started";
        ProfilingRuntimeProfile.instance().dump(outputStream);
    }

}
