// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** An unsigned machine word. */
public interface UnsignedWord extends ComparableWord {
    boolean aboveThan(UnsignedWord val);

    default boolean aboveOrEqual(UnsignedWord arg0) {
        return false;
    }

    default Object add(UnsignedWord arg0) {
        return null;
    }

    default Object subtract(UnsignedWord arg0) {
        return null;
    }

    default Object and(UnsignedWord arg0) {
        return null;
    }
}
