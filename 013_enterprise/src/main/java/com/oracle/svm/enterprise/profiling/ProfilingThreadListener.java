/*
 * Allocates zero-filled memory for the profiling counters when a thread starts, and stores the
 * address in the memoryStart global that ProfilingUtils reads at run time. A static atomic flag
 * that works in uninterruptible code limits this to one allocation. The body runs uninterruptibly
 * because the starting thread is not yet fully set up.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.jdk.UninterruptibleUtils;
import com.oracle.svm.core.thread.ThreadListener;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.path.PathCounterTable;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.nativeimage.impl.UnmanagedMemorySupport;
import org.graalvm.word.WordFactory;

public class ProfilingThreadListener implements ThreadListener {

    private static final UninterruptibleUtils.AtomicBoolean initialized = new UninterruptibleUtils.AtomicBoolean(false);

    @Override
    @Uninterruptible(reason = "Only uninterruptible code may be executed before the thread is fully started.")
    public void beforeThreadStart(IsolateThread isolate, Thread thread) {
        // the counter memory is allocated once, by the first thread that starts
        if (initialized.compareAndSet(false, true)) {
            ProfilingData data = ProfilingRuntimeProfile.instance().data();
            // The size comes from the counter count stored in the image data and from the table's
            // entry width. The stored count is narrowed to int.
            long raw = PathCounterTable.requiredBytes((int) data.numberOfCounters().get().read(), data.getPathCounterTable().entryWidth());

            UnmanagedMemorySupport mem = ImageSingletons.lookup(UnmanagedMemorySupport.class);
            // calloc zeroes the block, so every counter and every receiver-type slot starts at 0.
            // profileVirtualCallReceiver treats 0 as a free slot.
            long location = mem.calloc(WordFactory.unsigned(raw)).rawValue();
            data.memoryStart().get().write(location);
        }
    }
}
