package com.oracle.svm.enterprise.hosted.sbom.packageurl;

/**
 * This exception class signals that a PURL String object does not follow the Package URL Syntax or
 * specification.
 */
public class MalformedPackageURLException extends Exception {

    /**
     * Fixed value so the serialized form stays compatible across builds that do not change this
     * class.
     */
    private static final long serialVersionUID = 23L;

    /**
     * Construct the exception message with the message provided.
     *
     * @param msg message
     */
    public MalformedPackageURLException(final String msg) {
        super(msg);
    }
}
