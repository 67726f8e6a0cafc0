/*
 * Image singleton that clears and writes out the profiling data held by the ProfilingState and
 * ProfilingData singletons, using each only if the image contains it. The deprecated start and
 * finish bracket a session on a caller's stream, with profileStarted asserting that they
 * alternate. reset and dump assert that no session is open.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.feature.AutomaticallyRegisteredImageSingleton;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;

@AutomaticallyRegisteredImageSingleton
public class ProfilingController {

    private OutputStream stream;
    private final AtomicBoolean profileStarted = new AtomicBoolean();

    @Fold
    public static ProfilingController instance() {
        return ImageSingletons.lookup(ProfilingController.class);
    }

    @Deprecated
    public void start(OutputStream profileStream) {
        reset();
        assert !profileStarted.compareAndExchange(false, true) : "The profile stream has already started.";
        stream = profileStream;
    }

    @Deprecated
    public void finish() {
        assert stream != null;
        // Clears the started flag before calling dump, because dump asserts that no session is
        // open.
        assert profileStarted.compareAndExchange(true, false) : "The profile stream was not started.";
        dump(stream);
    }

    public void reset() {
        assert !profileStarted.get() : "Cannot reset when profile stream has started";

        if (ImageSingletons.contains(ProfilingState.class)) {
            ProfilingState.singleton().reset();
        }

        if (ImageSingletons.contains(ProfilingData.class)) {
            ProfilingData.singleton().reset();
        }
    }

    public void dump(OutputStream outputStream) {
        assert !profileStarted.get() : "Cannot dump when profile stream has started";
        if (ImageSingletons.contains(ProfilingData.class)) {
            writeProfile(outputStream);
        }
    }

    private static void writeProfile(OutputStream outputStream) {
        // Closing the OutputStreamWriter also closes the caller's stream. The writer uses the
        // platform default charset, and any failure is turned into a fatal VM error.
        try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
            ProfileDumper.create(ProfilingData.singleton(), ProfilingData.toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue()).dumpIprof(writer);
        } catch (Exception e) {
            VMError.shouldNotReachHere(e);
        }
    }
}
