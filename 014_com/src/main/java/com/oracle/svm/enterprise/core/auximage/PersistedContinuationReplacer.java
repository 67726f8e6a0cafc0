/*
 * Object replacer that replaces each stored continuation located in the auxiliary image heap with
 * a clone and returns every other object unchanged.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.StoredContinuation;
import com.oracle.svm.core.heap.StoredContinuationAccess;
import com.oracle.svm.core.thread.ContinuationSupport;

import org.graalvm.word.impl.Word;

final class PersistedContinuationReplacer implements AuxiliaryImageObjectReplacer {
    @Override
    public Object replace(Object obj, Access access) {
        // The heap presence check comes before the singleton lookup, so the lookup only runs when
        // a heap exists.
        if (ContinuationSupport.isSupported() && obj instanceof StoredContinuation && com.oracle.svm.core.genscavenge.AuxiliaryImageHeap.isPresent()) {
            com.oracle.svm.core.genscavenge.AuxiliaryImageHeap singleton = com.oracle.svm.core.genscavenge.AuxiliaryImageHeap.singleton();
            if (singleton.containsObject(Word.objectToUntrackedPointer(obj))) {
                return StoredContinuationAccess.clone((StoredContinuation) obj);
            }
        }
        // Continuations outside the auxiliary heap and all other objects are returned as they are.
        return obj;
    }
}
