// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

public interface MemoryProtectionProvider {
    /** Thrown for a protection domain that the provider cannot map to its own protection. */
    class UnsupportedDomainException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
