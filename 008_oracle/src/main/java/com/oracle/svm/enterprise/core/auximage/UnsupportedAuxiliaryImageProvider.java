/*
 * AuxiliaryImageFeature installs this as the auxiliary image provider when no other is registered;
 * both loading and unloading fail at once.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

class UnsupportedAuxiliaryImageProvider implements AuxiliaryImageProvider {
    @Uninterruptible(reason = "Called during isolate initialization.")
    @Override
    public int loadAuxiliaryImage(Pointer ptr, UnsignedWord size, CCharPointer jvmPropertiesJson, WordPointer imageHandle, WordPointer applicationHandle) {
        // Returns the fixed code 18 without reading its arguments or writing imageHandle or
        // applicationHandle; unloading returns the same code.
        return 18;
    }

    @Uninterruptible(reason = "Called during isolate initialization.")
    @Override
    public int unloadAuxiliaryImage(Pointer imageHandle, Pointer applicationHandle) {
        return 18;
    }
}
