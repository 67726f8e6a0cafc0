// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import org.graalvm.word.PointerBase;

/** A thread of an isolate, as a word; outside a built image a Java thread stands for one (see CurrentIsolate). */
public abstract class IsolateThread implements PointerBase {
    /** A word compares by its value. */
    @Override
    public boolean isNull() {
        return rawValue() == 0;
    }

    @Override
    public boolean isNonNull() {
        return rawValue() != 0;
    }

    @Override
    public boolean equal(org.graalvm.word.ComparableWord val) {
        return rawValue() == val.rawValue();
    }

    @Override
    public boolean notEqual(org.graalvm.word.ComparableWord val) {
        return rawValue() != val.rawValue();
    }
}
