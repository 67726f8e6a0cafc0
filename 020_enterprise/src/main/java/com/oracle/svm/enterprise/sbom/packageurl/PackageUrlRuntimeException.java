package com.oracle.svm.enterprise.sbom.packageurl;

/**
 * Unchecked counterpart of the package URL exception, visible only within this package.
 */
class PackageUrlRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 23L;

    /**
     * The Constructor.
     *
     * @param message the exception message
     */
    PackageUrlRuntimeException(final String message) {
        super(message);
    }
}
