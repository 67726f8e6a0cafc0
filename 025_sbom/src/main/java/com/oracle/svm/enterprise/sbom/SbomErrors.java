package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.util.VMError;

/**
 * Helper class for unified exception handling across SBOM-related components.
 */
final class SbomErrors {

    private static final String FAILURE_MESSAGE = String.format(
            "Failed to create SBOM. Please try again and report this issue if it persists. To bypass this failure," +
                    " disable SBOM generation by omitting the '%s' flag.", "--enable-sbom");

    /**
     * Wraps an underlying exception (or its message) together with the common SBOM failure prefix
     * into a {@link VMError}.
     */
    static RuntimeException wrap(Throwable cause) {
        // A cause with a null or empty message yields just the common failure text.
        return VMError.shouldNotReachHere(new Exception(withDetail(cause.getMessage()), cause));
    }

    /**
     * Creates a {@link VMError} from a message describing the failure reason.
     */
    static RuntimeException fromMessage(String reason) {
        return VMError.shouldNotReachHere(withDetail(reason));
    }

    private static String withDetail(String detail) {
        String msg = FAILURE_MESSAGE;
        if (detail != null && !detail.isEmpty()) {
            msg += " Exception: " + detail.trim();
        }
        return msg;
    }

}
