/*
 * Central control point for collected profiling data in the image. reset clears each profiling
 * singleton that is present, and dump writes the data in one of two formats. start and finish wrap
 * reset and dump around a caller-supplied stream, using an atomic flag to mark the window between
 * them. reset and dump both assert that no such window is open, so they must be called before
 * start or after finish.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredImageSingleton
public class ProfileController {
    /**
     * Stream passed to start and later written by finish.
     */
    private OutputStream profileStream;
    /**
     * True between start and finish.
     */
    private final AtomicBoolean profileActive = new AtomicBoolean();

    @Fold
    public static ProfileController instance() {
        return ImageSingletons.lookup(ProfileController.class);
    }

    @Deprecated
    public void start(OutputStream stream) {
        // Runs before the flag is set because reset asserts that the flag is still false.
        reset();
        assert !profileActive.compareAndExchange(false, true) : "The profile stream has already started.";
        profileStream = stream;
    }

    @Deprecated
    public void finish() throws IOException {
        assert profileStream != null;
        assert profileActive.compareAndExchange(true, false) : "The profile stream was not started.";
        // The flag is cleared before dumping because dump asserts that it is false.
        dump(profileStream);
    }

    /** Reset all profiling data. */
    public void reset() {
        assert !profileActive.get() : "Cannot reset when profile stream has started";
        // Each singleton is checked for presence because the image may contain any combination of
        // them; absent ones are skipped.
        if (ImageSingletons.contains(ProfilingRuntimeProfile.class)) {
            ProfilingRuntimeProfile.instance().data().clearInstrumentation();
        }
        if (ImageSingletons.contains(ProfilingState.class)) {
            ProfilingState.singleton().reset();
        }
        if (ImageSingletons.contains(ProfilingData.class)) {
            ProfilingData.singleton().reset();
        }
    }

    /** Dump the collected profiles to a stream. */
    public void dump(OutputStream stream) throws IOException {
        assert !profileActive.get() : "Cannot dump when profile stream has started";
        // ProfilingData takes precedence: when it is present, the iprof format is written, and
        // ProfilingRuntimeProfile is not dumped even if it is also present.
        if (ImageSingletons.contains(ProfilingData.class)) {
            dumpIprofTo(stream);
        } else if (ImageSingletons.contains(ProfilingRuntimeProfile.class)) {
            ProfilingRuntimeProfile.instance().dump(stream);
        }
    }

    private static void dumpIprofTo(OutputStream stream) {
        // Closing the writer at the end of the try also closes the caller's stream.
        try (var w = new OutputStreamWriter(stream)) {
            ProfileDumper.createDefault(ProfilingData.singleton(), ProfilingData.toAnalysisMethodId(),
                            ProfileDumper.Options.ProfilesIncludeException.getValue())
                            .dumpIprof(w);
        } catch (Exception e) {
            // Any failure, including an IOException from writing, is rethrown as an internal VM
            // error rather than through dump's throws clause.
            throw VMError.shouldNotReachHere(e);
        }
    }
}
