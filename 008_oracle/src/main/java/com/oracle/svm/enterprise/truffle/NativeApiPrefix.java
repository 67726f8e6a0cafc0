package com.oracle.svm.enterprise.truffle;

/**
 * The prefix of the C API functions of the guest image, registered as an image singleton by
 * {@link PolyglotIsolateGuestFeature}.
 */
public final class NativeApiPrefix {
    private final String prefix;

    public NativeApiPrefix(String prefix) {
        // Stored without checks; a null prefix is not rejected.
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
