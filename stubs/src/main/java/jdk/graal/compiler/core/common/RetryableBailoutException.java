// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.vm.ci.code.BailoutException;

/** A compilation given up that may succeed when it is retried. */
public class RetryableBailoutException extends BailoutException {
    private static final long serialVersionUID = 1L;

    public RetryableBailoutException(String format, Object... args) {
        super(false, format, args);
    }
}
