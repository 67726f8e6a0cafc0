// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.dsl;

/** Helpers the generated nodes call. */
public final class DSLSupport {

    private DSLSupport() {
    }

    /** Checks that a guard which must not change still holds. */
    public static boolean assertIdempotence(boolean guard) {
        return guard;
    }

    /** Marks the nodes that hold the cached values of one specialization. */
    public interface SpecializationDataNode {
    }
}
