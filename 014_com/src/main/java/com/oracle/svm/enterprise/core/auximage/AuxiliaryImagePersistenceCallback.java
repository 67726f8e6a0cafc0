package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.RestrictHeapAccess;

/**
 * An object provided during auxiliary image creation which allows programmatically aborting the
 * persistence.
 */
public interface AuxiliaryImagePersistenceCallback {
    /**
     * Polled during persistence, where allocating could trigger recursive VM operations.
     * Implementations must therefore only read state.
     */
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Allocating could result in unexpected recursive VM operations.")
    boolean shouldCancel();
}
