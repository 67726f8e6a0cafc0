/*
 * Builds the one error message used when SBOM creation fails and passes it to
 * VMError.shouldNotReachHere, whose result callers rethrow with 'throw
 * SBOMException.throwException(...)'. Both overloads share constructErrorMessage, which appends
 * optional detail to a fixed prefix naming the disable option.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.shared.util.VMError;

final class SBOMException {

    private static final String errorMessagePrefix = String.format("Failed to create SBOM. Please try again and report this issue if "
                    + "it persists. To bypass this failure, disable SBOM generation with '%s=%s'.", SBOMFeature.Options.name, SBOMOptions.disableSBOM);

    static RuntimeException throwException(Throwable rootException) {
        // The root's message becomes the detail text, and the root itself is kept as the cause.
        Exception exception = new Exception(constructErrorMessage(rootException.getMessage()), rootException);
        return VMError.shouldNotReachHere(exception);
    }

    static RuntimeException throwException(String extraExceptionInformation) {
        return VMError.shouldNotReachHere(constructErrorMessage(extraExceptionInformation));
    }

    private static String constructErrorMessage(String extraExceptionInformation) {
        String errorMessage = errorMessagePrefix;
        // Null or empty detail leaves only the prefix; otherwise the detail is trimmed, so ' disk
        // full\n' becomes ' Exception: disk full'.
        if (extraExceptionInformation != null && !extraExceptionInformation.isEmpty()) {
            errorMessage += (" Exception: " + extraExceptionInformation.trim());
        }
        return errorMessage;
    }
}
