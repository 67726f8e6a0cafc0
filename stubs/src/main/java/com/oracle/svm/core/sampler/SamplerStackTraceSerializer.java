// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

import org.graalvm.word.Pointer;

/** Turns the raw stack trace of a sample into the sampler's own form. */
public interface SamplerStackTraceSerializer {
    Pointer serializeStackTrace(Pointer rawStackTrace, Pointer bufferEnd, int sampleSize, int sampleHash, boolean isTruncated,
                    long sampleTick, long threadId, long threadState, int skipCount);
}
