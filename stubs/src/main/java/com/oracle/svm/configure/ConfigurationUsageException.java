// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.configure;

/** A wrong use of the configure tool; the tool prints its message and exits. */
public class ConfigurationUsageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationUsageException(String message) {
        super(message);
    }
}
