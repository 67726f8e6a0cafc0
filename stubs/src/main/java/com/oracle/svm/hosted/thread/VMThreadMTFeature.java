// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.thread;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.threadlocal.FastThreadLocalBytes;

/** The feature that lays out the thread-locals of the image's threads, in one block per thread. The builder has it in every build. */
@com.oracle.svm.core.feature.AutomaticallyRegisteredFeature
public class VMThreadMTFeature implements org.graalvm.nativeimage.hosted.Feature {
    private final Map<Object, Integer> offsets = new LinkedHashMap<>();
    private int size;

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(VMThreadMTFeature.class, this);
    }

    /** Each thread of the image is an IsolateThread, whose block of thread-locals this feature lays out. */
    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        access.registerAsUsed(org.graalvm.nativeimage.IsolateThread.class);
    }

    /**
     * The offset of the thread-local in a thread's block: at its first ask, each takes the next
     * word-aligned place, as many bytes as it holds (a word, unless it is a run of bytes).
     */
    public synchronized int offsetOf(Object threadLocal) {
        return offsets.computeIfAbsent(threadLocal, t -> {
            int word = ConfigurationValues.getTarget().wordSize;
            int offset = size;
            int bytes = t instanceof FastThreadLocalBytes<?> b ? b.getSize() : word;
            size += (bytes + word - 1) / word * word;
            return offset;
        });
    }
}
