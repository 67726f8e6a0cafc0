/*
 * Holds the bookkeeping for one auxiliary image. The heap info is new, and the code handle and
 * code observer arrays are empty. The builder and flags are stored as given. codeStart is read
 * from the first image's code info when the state is constructed, not later.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.genscavenge.ImageHeapInfo;

import java.util.EnumSet;

import org.graalvm.nativeimage.c.function.CodePointer;

final class AuxiliaryImageState {
    final MapAuxiliaryImage builder;
    final ImageHeapInfo heapInfo;
    final AuxiliaryCodeHandle[] codes;
    final CodePointer codeStart;
    final AuxiliaryImageCodeObserver[] codeObservers;
    final EnumSet<?> flags;

    AuxiliaryImageState(MapAuxiliaryImage builder, EnumSet<?> flags) {
        this.builder = builder;
        this.heapInfo = new ImageHeapInfo();
        this.codes = new AuxiliaryCodeHandle[0];
        this.codeStart = CodeInfoAccess.getCodeStart(CodeInfoTable.getFirstImageCodeInfo());
        this.codeObservers = new AuxiliaryImageCodeObserver[0];
        this.flags = flags;
    }
}
