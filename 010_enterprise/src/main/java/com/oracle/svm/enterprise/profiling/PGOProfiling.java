package com.oracle.svm.enterprise.profiling;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Facade for managing the internal PGO profiling session.
 * <p>
 * The profile data is reset using {@link PGOProfiling#start(OutputStream)}. After the collection
 * is finished, {@link PGOProfiling#finish()} should be called. This writes the runtime profile to
 * the given stream. Only one {@link ProfilingSession} is supported at a time.
 */
public final class PGOProfiling {

    /**
     * Not instantiable; all access goes through the static methods, which delegate to the single
     * ProfilingSession image singleton.
     */
    private PGOProfiling() {
    }

    /**
     * Initializes the {@link ProfilingSession}. The {@link ProfilingSession} has to be finished
     * using {@link PGOProfiling#finish()} before a new {@link ProfilingSession} can be started. The
     * given {@code stream} has to be closed manually.
     * 
     * @param stream The stream to write into when finishing the profile.
     */
    public static void start(OutputStream stream) {
        // Resets the collected profile data and the sampler, so only counts gathered after this
        // call reach the stream.
        ProfilingSession.instance().start(stream);
    }

    /**
     * Finishes the current {@link ProfilingSession}. Afterwards, the stream provided to
     * {@link PGOProfiling#start(OutputStream)} will contain the currently measured runtime profile.
     * A new {@link ProfilingSession} can now be started. The provided {@code OutputStream} has to
     * be closed manually.
     * 
     * @throws IOException Rethrown if an error occurs when writing into {@code stream}.
     */
    public static void finish() throws IOException {
        // Writes the profile into the stream given to start; the stream stays open afterwards.
        ProfilingSession.instance().finish();
    }
}
