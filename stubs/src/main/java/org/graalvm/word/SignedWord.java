// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A signed machine word. */
public interface SignedWord extends ComparableWord {
}
