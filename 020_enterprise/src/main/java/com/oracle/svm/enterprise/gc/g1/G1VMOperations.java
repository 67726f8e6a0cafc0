package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.PointerBase;

import com.oracle.svm.enterprise.gc.g1.nativelib.GCHeaderDirectives;

/**
 * The VM operations that the native G1 library runs in the image: the library executes each in
 * three steps (prologue, main part, epilogue) on the data that describes it.
 */
@CContext(GCHeaderDirectives.class)
public final class G1VMOperations {

    private G1VMOperations() {
    }

    /** The native description of one VM operation, passed to each of its three steps. */
    @CStruct("G1VMOperationData")
    public interface G1VMOperationData extends PointerBase {
    }
}
