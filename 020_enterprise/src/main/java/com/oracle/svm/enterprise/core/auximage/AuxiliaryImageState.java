/*
 * Bundles the state used while building an auxiliary image: the lookup context and flag set
 * supplied by the caller, a new ImageHeapInfo, empty heap-root and code-observer arrays, and the
 * code start read from the first image code info, all fixed once built.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.genscavenge.ImageHeapInfo;

import java.util.EnumSet;

import org.graalvm.nativeimage.c.function.CodePointer;

/**
 * Holds the heap info, code start and code observers used while building an auxiliary image.
 */
final class AuxiliaryImageState {
    final AuxiliaryImageLookup context;
    final EnumSet<?> flags;

    final ImageHeapInfo heapInfo = new ImageHeapInfo();
    final ImageSupport[] heapRoots = new ImageSupport[0];
    final AuxiliaryImageCodeObserver[] codeObservers = new AuxiliaryImageCodeObserver[0];
    /**
     * Evaluated during construction, so the value reflects the first entry of the code info table
     * at that moment.
     */
    final CodePointer codeStart = CodeInfoAccess.getCodeStart(CodeInfoTable.getFirstImageCodeInfo());

    AuxiliaryImageState(AuxiliaryImageLookup context, EnumSet<?> flags) {
        super();
        this.context = context;
        this.flags = flags;
    }
}
