/*
 * Provides load and unload operations, run uninterruptibly during isolate initialization, that
 * ignore every argument and return the fixed status 18.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

class AuxiliaryImageProviderImpl implements AuxiliaryImageProvider {
    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int loadAuxiliaryImage(Pointer isolatePtr, UnsignedWord cachePathBuffer, CCharPointer cachePathBufferLen, WordPointer handle, WordPointer basePtr) {
        // No out-parameter is written, so handle and basePtr keep whatever the caller stored in
        // them.
        return 18;
    }

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int unloadAuxiliaryImage(Pointer sp, Pointer handle) {
        return 18;
    }
}
