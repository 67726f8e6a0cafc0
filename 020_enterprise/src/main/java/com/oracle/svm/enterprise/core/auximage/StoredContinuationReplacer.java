/*
 * When continuations are supported, a stored continuation located in the auxiliary image heap is
 * replaced by a clone from StoredContinuationAccess. Every other object, including continuations
 * outside that heap, is returned unchanged.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.genscavenge.AuxiliaryImageHeap;
import com.oracle.svm.core.heap.StoredContinuation;
import com.oracle.svm.core.heap.StoredContinuationAccess;
import com.oracle.svm.core.thread.ContinuationSupport;

import jdk.graal.compiler.word.Word;

final class StoredContinuationReplacer implements AuxiliaryImageObjectReplacer {

    @Override
    public Object replace(Object original, Access access) {
        if (ContinuationSupport.isSupported() && original instanceof StoredContinuation stored) {
            if (AuxiliaryImageHeap.isPresent() && AuxiliaryImageHeap.singleton().containsObject(Word.objectToUntrackedPointer(original))) {
                return StoredContinuationAccess.clone(stored);
            }
        }
        return original;
    }
}
