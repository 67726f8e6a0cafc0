/*
 * Builds the exception for a failed SBOM generation: a fixed message tells the user to retry or to
 * leave out the --enable-sbom flag, and the trimmed detail message is appended when one is given.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.util.VMError;

final class Errors {

    static RuntimeException createError(String message) {
        String errorMessage = String.format(
                        "Failed to create SBOM. Please try again and report this issue if it persists. To bypass this failure, disable SBOM generation by omitting the '%s' flag.",
                        "--enable-sbom");
        if (message != null && !message.isEmpty()) {
            errorMessage += " Exception: " + message.trim();
        }
        return VMError.shouldNotReachHere(errorMessage);
    }
}
