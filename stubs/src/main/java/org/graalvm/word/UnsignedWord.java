// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** An unsigned machine word; the image implements the operations on words. */
public interface UnsignedWord extends ComparableWord {
    UnsignedWord add(UnsignedWord val);

    UnsignedWord add(int val);

    UnsignedWord subtract(UnsignedWord val);

    UnsignedWord subtract(int val);

    UnsignedWord multiply(UnsignedWord val);

    UnsignedWord multiply(int val);

    UnsignedWord unsignedDivide(UnsignedWord val);

    UnsignedWord unsignedDivide(int val);

    UnsignedWord unsignedRemainder(UnsignedWord val);

    UnsignedWord shiftLeft(int n);

    UnsignedWord unsignedShiftRight(int n);

    UnsignedWord and(UnsignedWord val);

    UnsignedWord and(int val);

    UnsignedWord or(UnsignedWord val);

    UnsignedWord not();

    boolean equal(UnsignedWord val);

    boolean equal(int val);

    boolean notEqual(UnsignedWord val);

    boolean belowThan(UnsignedWord val);

    boolean belowOrEqual(UnsignedWord val);

    boolean belowOrEqual(int val);

    boolean aboveThan(UnsignedWord val);

    boolean aboveThan(int val);

    boolean aboveOrEqual(UnsignedWord val);
}
