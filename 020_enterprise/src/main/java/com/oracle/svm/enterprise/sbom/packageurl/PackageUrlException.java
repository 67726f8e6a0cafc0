package com.oracle.svm.enterprise.sbom.packageurl;

/**
 * Checked exception for package URL errors; the message passed in is the only detail it carries.
 */
public class PackageUrlException extends Exception {

    private static final long serialVersionUID = 23L;

    /**
     * The Constructor.
     *
     * @param message the exception message
     */
    public PackageUrlException(final String message) {
        super(message);
    }
}
