package com.oracle.svm.enterprise.gc.g1.graal;

import org.graalvm.word.Pointer;

import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalWord;

/**
 * Two thread-local words that compiled code and the native G1 collector share; their offsets in
 * the thread's data are handed to the collector.
 */
public final class G1GraalThreadFields {
    /**
     * Word-sized, so both compiled code and the native collector can read and write them as raw
     * pointers.
     */
    public static final FastThreadLocalWord<Pointer> firstThreadLocal = FastThreadLocalFactory.createWord("G1GraalThreadFields.firstThreadLocal");
    public static final FastThreadLocalWord<Pointer> secondThreadLocal = FastThreadLocalFactory.createWord("G1GraalThreadFields.secondThreadLocal");

    /**
     * Holds only static fields; never instantiated.
     */
    private G1GraalThreadFields() {
    }
}
