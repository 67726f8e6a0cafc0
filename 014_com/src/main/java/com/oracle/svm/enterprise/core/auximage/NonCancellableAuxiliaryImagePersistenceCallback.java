/*
 * Persistence callback whose shouldCancel always returns false, so it never requests cancellation.
 */
package com.oracle.svm.enterprise.core.auximage;

final class NonCancellableAuxiliaryImagePersistenceCallback implements AuxiliaryImagePersistenceCallback {
    @Override
    public boolean shouldCancel() {
        return false;
    }
}
