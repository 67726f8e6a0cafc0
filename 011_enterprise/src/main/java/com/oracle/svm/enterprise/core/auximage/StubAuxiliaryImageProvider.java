/*
 * Answers every load and unload request with the fixed status 18 and does nothing else. Callers
 * therefore get a refusal instead of a mapped auxiliary image.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Rejects attempts of loading auxiliary images because support is not configured.
 */
class StubAuxiliaryImageProvider implements AuxiliaryImageProvider {
    /**
     * Must stay uninterruptible because it runs during isolate initialization. It neither reads
     * its pointers nor writes to primaryHandleOut or optionOut.
     */
    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int loadAuxiliaryImage(Pointer addressSpace, UnsignedWord size, CCharPointer fileName, WordPointer primaryHandleOut, WordPointer optionOut) {
        return 18;
    }

    @Override
    public int unloadAuxiliaryImage(Pointer addressSpace, Pointer primaryHandle) {
        return 18;
    }
}
