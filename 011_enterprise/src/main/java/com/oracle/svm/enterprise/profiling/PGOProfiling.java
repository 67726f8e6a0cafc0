package com.oracle.svm.enterprise.profiling;

import java.io.IOException;
import java.io.OutputStream;

public final class PGOProfiling {

    private PGOProfiling() {
    }

    /**
     * Resets the profile data and starts profiling. The profile is written to the given
     * {@linkplain OutputStream stream} by calling {@link PGOProfiling#finish()} later.
     *
     * @param stream the stream to write the profile to
     */
    @Deprecated
    public static void start(OutputStream stream) {
        // Resets the state first, so data collected before this call is discarded.
        ProfilingController.instance().start(stream);
    }

    /**
     * Finishes profiling and writes the profile to the {@link OutputStream} given to the
     * {@link #start(OutputStream)} method.
     */
    @Deprecated
    public static void finish() throws IOException {
        // Writes to the stream given to start and then closes that stream, because the dump closes
        // its writer.
        ProfilingController.instance().finish();
    }

    /**
     * Dumps the current profile data in iprof format to the given {@link OutputStream} stream.
     * @param stream to write profile data to
     */
    public static void dump(OutputStream stream) throws IOException {
        // Does nothing when the image has no profiling data. The stream is closed once the dump is
        // done.
        ProfilingController.instance().dump(stream);
    }
}
