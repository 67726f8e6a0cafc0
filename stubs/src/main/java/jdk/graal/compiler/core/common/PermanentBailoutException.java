// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import jdk.vm.ci.code.BailoutException;

/** A compilation given up that would fail again if it were retried. */
public class PermanentBailoutException extends BailoutException {
    private static final long serialVersionUID = 1L;

    public PermanentBailoutException(String format, Object... args) {
        super(true, format, args);
    }
}
