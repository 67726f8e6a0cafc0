// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A signed machine word; the image implements the operations on words. */
public interface SignedWord extends ComparableWord {
    SignedWord add(SignedWord val);

    SignedWord add(int val);

    SignedWord subtract(SignedWord val);

    SignedWord subtract(int val);

    SignedWord multiply(int val);

    SignedWord and(int val);

    boolean equal(SignedWord val);

    boolean equal(int val);

    boolean notEqual(SignedWord val);

    boolean notEqual(int val);

    boolean lessThan(SignedWord val);

    boolean lessThan(int val);

    boolean lessOrEqual(SignedWord val);

    boolean lessOrEqual(int val);

    boolean greaterThan(SignedWord val);

    boolean greaterThan(int val);

    boolean greaterOrEqual(SignedWord val);

    boolean greaterOrEqual(int val);
}
