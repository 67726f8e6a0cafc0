/*
 * A per-thread chain of lock records, one per recursion depth, for thin locking. A thread's root
 * record has recursion 1 and is kept in a fast thread-local; deeper records are linked as
 * children, and each child knows its parent. getOrCreate and getOrCreateChild are inlined on the
 * fast path and call the non-inlined creation methods only when a record is missing and creation
 * is requested. The code here only adds records to the chain and reuses existing ones.
 */
package com.oracle.svm.enterprise.core.thinlock;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalObject;

import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.IsolateThread;

final class ThinLockRecord {
    private static final FastThreadLocalObject<ThinLockRecord> threadLocalRecord = FastThreadLocalFactory.createObject(ThinLockRecord.class).setMaxOffset(127);

    /**
     * Owning thread, captured at construction; isCurrentIsolate compares it with the calling
     * thread.
     */
    private final IsolateThread isolateThread;

    private final Thread thread;
    /**
     * Depth of this record: 1 for the root and the parent's depth plus one for a child, never
     * above MaxThinLockRecursion.
     */
    private final int recursion;

    private final ThinLockRecord parent;
    private ThinLockRecord child;

    private ThinLockRecord(int recursion, ThinLockRecord parent) {
        this.isolateThread = CurrentIsolate.getCurrentThread();
        this.thread = Thread.currentThread();
        this.recursion = recursion;
        this.parent = parent;
        assert isolateThread.isNonNull();
        assert thread != null;
        assert recursion <= CompilerOptions.MaxThinLockRecursion.getValue();
    }

    @AlwaysInline("monitor fast path")
    static ThinLockRecord getOrCreate(boolean create) {
        ThinLockRecord record = threadLocalRecord.get();
        // Returns null when create is false and the thread has no record yet.
        if (create && record == null) {
            record = createRoot();
        }
        return record;
    }

    @NeverInline("monitor slow path")
    private static ThinLockRecord createRoot() {
        ThinLockRecord record = new ThinLockRecord(1, null);
        threadLocalRecord.set(record);
        return record;
    }

    boolean isCurrentIsolate() {
        return isolateThread == CurrentIsolate.getCurrentThread();
    }

    Thread getThread() {
        return thread;
    }

    int getRecursion() {
        return recursion;
    }

    ThinLockRecord getParent() {
        return parent;
    }

    @AlwaysInline("monitor fast path")
    ThinLockRecord getOrCreateChild(boolean create) {
        ThinLockRecord child = this.child;
        // At the maximum depth no child is created and null is returned; for example, with a
        // maximum of 3 the record at depth 3 gets no child.
        if (create && child == null && recursion < CompilerOptions.MaxThinLockRecursion.getValue()) {
            child = createChild();
        }
        return child;
    }

    @NeverInline("monitor slow path")
    private ThinLockRecord createChild() {
        ThinLockRecord child = new ThinLockRecord(recursion + 1, this);
        // Linked into this record, so later calls reuse it instead of creating another.
        this.child = child;
        return child;
    }
}
