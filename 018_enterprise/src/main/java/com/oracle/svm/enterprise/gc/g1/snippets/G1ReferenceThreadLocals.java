package com.oracle.svm.enterprise.gc.g1.snippets;

import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalObject;

/** The thread-locals through which the native G1 library hands references to the image. */
public final class G1ReferenceThreadLocals {
    /** The pending reference list that the library leaves for the reference handler. */
    public static final FastThreadLocalObject<Object> PENDING_REFERENCE_LIST = FastThreadLocalFactory.createObject(Object.class, "G1ReferenceThreadLocals.pendingReferenceList");

    /**
     * This class only holds the thread-local and is never instantiated.
     */
    private G1ReferenceThreadLocals() {
    }
}
