// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A word that holds an address. */
public interface PointerBase extends ComparableWord {
    boolean isNull();

    boolean isNonNull();
}
