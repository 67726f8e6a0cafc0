/*
 * Thread listener that allocates zeroed native memory for the profile counters on the first thread
 * start it sees. It stores the memory's address in the memoryStart global, where the instrumented
 * code reads it. compareAndSet on the static flag lets exactly one caller allocate, even if
 * threads start concurrently; every later call does nothing.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.jdk.UninterruptibleUtils;
import com.oracle.svm.core.thread.ThreadListener;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.path.ProfileCounters;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.impl.UnmanagedMemorySupport;
import org.graalvm.word.WordFactory;

/**
 * Allocates zeroed memory for the profile counters once, before the first thread is started. The
 * size is computed from the number of counters.
 */
public class ProfilingMemoryInitializer implements ThreadListener {

    /**
     * Static, so it is shared by all listener instances; it is never set back to false, so the
     * memory is allocated once per process.
     */
    private static final UninterruptibleUtils.AtomicBoolean initialized = new UninterruptibleUtils.AtomicBoolean(false);

    @Uninterruptible(reason = "Only uninterruptible code may be executed before the thread is fully started.")
    @Override
    public void beforeThreadStart(IsolateThread isolateThread, Thread ignored) {
        if (initialized.compareAndSet(false, true)) {
            ProfilingData data = ProfilingRuntimeProfile.instance().data();
            // The counter count is read from the numberOfCounters global and narrowed to int, then
            // combined with the counter width to get the byte size.
            long size = ProfileCounters.computeSize((int) data.numberOfCounters().get().read(), data.counters().counterWidth());
            // calloc zero-fills the memory, so every counter starts at 0; the raw address is kept
            // as a long for the CLongPointer global.
            long result = ImageSingletons.lookup(UnmanagedMemorySupport.class).calloc(WordFactory.unsigned(size)).rawValue();
            data.memoryStart().get().write(result);
        }
    }

}
