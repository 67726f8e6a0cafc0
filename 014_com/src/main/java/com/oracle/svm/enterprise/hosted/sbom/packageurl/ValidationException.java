package com.oracle.svm.enterprise.hosted.sbom.packageurl;

/** Signal a violation of the purl specification */
class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 23L;

    /**
     * Unchecked, so validation code can throw it without declaring it.
     */
    ValidationException(final String msg) {
        super(msg);
    }
}
