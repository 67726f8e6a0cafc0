package com.oracle.svm.enterprise.core.auximage;

/**
 * Thrown when the persistence callback indicates that the auxiliary image creation should be
 * cancelled.
 */
public final class AuxiliaryImagePersistenceCancelledException extends RuntimeException {
    private static final long serialVersionUID = 4113829176511536346L;

    public AuxiliaryImagePersistenceCancelledException() {
    }

    /**
     * Wraps a failure raised while the cancellation was being handled.
     */
    public AuxiliaryImagePersistenceCancelledException(RuntimeException cause) {
        super(cause);
    }
}
