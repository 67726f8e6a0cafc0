// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A word that can be compared with another. */
public interface ComparableWord extends WordBase {
    boolean equal(ComparableWord val);

    boolean notEqual(ComparableWord val);
}
