package com.oracle.svm.enterprise.gc.g1;

/**
 * The state of a given regions remembered set.
 *
 * A remembered set indicates which locations in the heap point to objects contained in that region.
 */
public enum G1RememberedSetState {
    /**
     * The regions remembered set is not tracked.
     */
    Untracked,
    /**
     * The regions remembered set is currently being updated.
     */
    Updating,
    /**
     * The regions remembered set is complete and a full description of references into the region
     * is known.
     */
    Complete;

    /**
     * Maps the raw byte form of a state to a name: 0, 1 and 2 follow the declaration order
     * (ordinals) of the constants. Any other byte gives "Unknown" rather than an exception.
     */
    public static String toString(byte value) {
        switch (value) {
            case 0:
                return Untracked.toString();
            case 1:
                return Updating.toString();
            case 2:
                return Complete.toString();
        }
        return "Unknown";
    }
}
