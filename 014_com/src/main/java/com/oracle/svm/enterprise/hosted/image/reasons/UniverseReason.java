package com.oracle.svm.enterprise.hosted.image.reasons;

/**
 * The root of the {@link Reason} tree, with no parent and an empty value.
 */
public final class UniverseReason extends Reason {

    public static UniverseReason create() {
        return new UniverseReason();
    }

    private UniverseReason() {
        // Id 0 counts as deserialized under the id >= 0 rule, and the empty value is never shared
        // by a sibling because the root has no parent.
        super(0, null, "");
    }
}
