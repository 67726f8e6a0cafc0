// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word;

/** A machine-word-sized value; such values exist only in a built image. */
public interface WordBase {
    long rawValue();

    default boolean isNull() {
        return rawValue() == 0;
    }
}
