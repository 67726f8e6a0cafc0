// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

/** One layout decision that must wait for another; equal pairs are one dependency. */
public class BuildDependency {
    /** The decision that waits, and the one it waits for. */
    final LayoutDecision leading;
    final LayoutDecision trailing;

    private BuildDependency(LayoutDecision leading, LayoutDecision trailing) {
        this.leading = leading;
        this.trailing = trailing;
    }

    public static BuildDependency createOrGet(LayoutDecision arg0, LayoutDecision arg1) {
        return new BuildDependency(arg0, arg1);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BuildDependency other && other.leading == leading && other.trailing == trailing;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(leading) * 31 + System.identityHashCode(trailing);
    }
}
