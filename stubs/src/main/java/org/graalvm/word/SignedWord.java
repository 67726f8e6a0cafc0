// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A signed machine word; the image implements the operations on words. */
public interface SignedWord extends ComparableWord {

    SignedWord add(int val);

    SignedWord subtract(int val);

    SignedWord multiply(int val);

    SignedWord and(int val);

    boolean equal(SignedWord val);

    boolean lessThan(int val);

    boolean lessOrEqual(int val);
}
