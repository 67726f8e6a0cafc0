package com.oracle.svm.enterprise.profiling;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Static entry points that hand off to the image singleton; cannot be instantiated.
 */
public final class PGOProfiling {

    private PGOProfiling() {
    }

    /**
     * Use {@link #dump} instead.
     */
    @Deprecated
    public static void start(OutputStream stream) {
        PGOProfilingSupport.instance().start(stream);
    }

    /**
     * Use {@link #dump} instead.
     */
    @Deprecated
    public static void finish() throws IOException {
        PGOProfilingSupport.instance().finish();
    }

    /**
     * Dump profiling data to an {@link OutputStream}.
     */
    public static void dump(OutputStream stream) throws IOException {
        // Writes the profile collected so far to the stream and closes the stream afterwards.
        PGOProfilingSupport.instance().dump(stream);
    }
}
