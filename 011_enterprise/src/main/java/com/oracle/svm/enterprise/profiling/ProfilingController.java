/*
 * Image singleton that drives profile collection at run time: reset clears the JFR sampler and the
 * profiling data when they are registered, and dump writes the profiling data as iprof text to a
 * stream. The deprecated start and finish pair wraps these calls: start resets and remembers a
 * stream, and finish later dumps to it. The started flag enforces this order, because reset and
 * dump assert that it is false.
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

    private OutputStream outputStream;
    private final AtomicBoolean started = new AtomicBoolean();

    @Fold
    public static ProfilingController instance() {
        return ImageSingletons.lookup(ProfilingController.class);
    }

    @Deprecated
    public void start(OutputStream stream) {
        // Runs before the flag is set, because reset asserts that profiling has not started.
        reset();
        // compareAndExchange returns the prior value, so the check passes only when the flag was
        // false and this call set it.
        assert !started.compareAndExchange(false, true) : "The profile stream has already started.";
        outputStream = stream;
    }

    @Deprecated
    public void finish() {
        assert outputStream != null;
        // Clears the flag before calling dump, which asserts that the flag is false.
        assert started.compareAndExchange(true, false) : "The profile stream was not started.";
        dump(outputStream);
    }

    public void reset() {
        assert !started.get() : "Cannot reset when profile stream has started";

        // Each singleton is reset only if it is registered in this image, so images without the
        // sampler or the data still reset without error.
        if (ImageSingletons.contains(ProfilingJFRSampler.class)) {
            ProfilingJFRSampler.singleton().reset();
        }
        if (ImageSingletons.contains(ProfilingData.class)) {
            ProfilingData.singleton().reset();
        }
    }

    public void dump(OutputStream stream) {
        assert !started.get() : "Cannot dump when profile stream has started";
        // Without registered ProfilingData, nothing is written and the stream stays open.
        if (ImageSingletons.contains(ProfilingData.class)) {
            dumpToStream(stream);
        }
    }

    private static void dumpToStream(OutputStream stream) {
        // Closing the writer also closes the caller's stream, so the stream cannot take a second
        // dump; the writer uses the platform default charset.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream)) {
            ProfileDumper
                    .createDefault(
                            ProfilingData.singleton(),
                            ProfilingData.toAnalysisMethodId(),
                            ProfileDumper.Options.ProfilesIncludeException.getValue())
                    .dumpIprof(writer);
        } catch (Exception e) {
            // Any failure, including an I/O error, is reported as a VM error instead of being
            // thrown to the caller.
            VMError.shouldNotReachHere(e);
        }
    }
}
