/*
 * Names three refinement states and converts to them from a name or from a raw byte.
 */
package com.oracle.svm.enterprise.gc.g1;

public enum RefinementState {
    Untracked,
    Updating,
    Complete;

    /**
     * Throws IllegalArgumentException for a name that matches no constant.
     */
    public static RefinementState fromName(String name) {
        return RefinementState.valueOf(RefinementState.class, name);
    }

    public static String nameOf(byte refinementByte) {
        // Bytes 0 to 2 follow declaration order; any other byte gives "Unknown" instead of an
        // exception.
        switch (refinementByte) {
            case 0:
                return Untracked.name();
            case 1:
                return Updating.name();
            case 2:
                return Complete.name();
        }
        return "Unknown";
    }
}
