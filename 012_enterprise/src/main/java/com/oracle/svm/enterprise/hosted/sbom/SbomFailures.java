package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.util.VMError;

final class SbomFailures {
    /**
     * Default message to append to exceptions explaining how to disable this feature.
     */
    private static final String failureMessage = String.format(
                    "Failed to create SBOM. Please try again and report this issue if it persists. To bypass this failure, disable SBOM generation with '%s=%s'.",
                    r.Options.enableSbomOption, SbomOptions.falseOption);

    /**
     * Wraps a Throwable with a fatal error type, including context information about disabling the
     * SBOM feature.
     *
     * @param throwable the original exception or error that occurred
     */
    static RuntimeException wrapThrowable(Throwable throwable) {
        // The wrapped message is built from the cause's message, so a cause without a message
        // yields only the generic text.
        return VMError.shouldNotReachHere(new Exception(withExceptionDetail(throwable.getMessage()), throwable));
    }

    static RuntimeException errorWithMessage(String exceptionMessage) {
        return VMError.shouldNotReachHere(withExceptionDetail(exceptionMessage));
    }

    private static String withExceptionDetail(String exceptionMessage) {
        String failureMsg = failureMessage;
        // Null or empty detail is left out, so callers always get at least the instructions for
        // disabling SBOM.
        if (exceptionMessage != null && !exceptionMessage.isEmpty()) {
            failureMsg += " Exception: " + exceptionMessage.trim();
        }
        return failureMsg;
    }

}
