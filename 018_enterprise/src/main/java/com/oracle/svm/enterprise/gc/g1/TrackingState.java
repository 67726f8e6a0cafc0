/*
 * Names three region tracking states and maps their raw byte codes 0, 1 and 2, in declaration
 * order, to display strings.
 */
package com.oracle.svm.enterprise.gc.g1;

/**
 * Defines the tracking state of a region.
 */
public enum TrackingState {
    Untracked,
    Updating,
    Complete;

    public static TrackingState fromName(String name) {
        return Enum.valueOf(TrackingState.class, name);
    }

    public static String toDisplayName(byte type) {
        switch (type) {
            case 0:
                return "Untracked";
            case 1:
                return "Updating";
            case 2:
                return "Complete";
            default:
                // Any other code, including negative bytes, falls through to "Unknown" rather than
                // throwing.
                return "Unknown";
        }
    }
}
