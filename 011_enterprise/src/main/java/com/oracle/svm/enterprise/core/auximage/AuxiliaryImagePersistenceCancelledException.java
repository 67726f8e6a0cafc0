/*
 * Unchecked exception with a no-argument constructor and a constructor that keeps a given runtime
 * exception as its cause.
 */
package com.oracle.svm.enterprise.core.auximage;

public final class AuxiliaryImagePersistenceCancelledException extends RuntimeException {

    private static final long serialVersionUID = 4113829176511536346L;

    public AuxiliaryImagePersistenceCancelledException() {
        super();
    }

    public AuxiliaryImagePersistenceCancelledException(RuntimeException e) {
        super(e);
    }
}
