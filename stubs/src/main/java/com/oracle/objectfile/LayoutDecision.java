// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

/** One decision of the layout of an element: its content, size or address, and the value decided. */
public class LayoutDecision {
    private final Kind kind;
    Object value;
    /** Whether the value is decided. */
    boolean taken;

    LayoutDecision(Kind kind) {
        this.kind = kind;
    }

    Kind getKind() {
        return kind;
    }

    public enum Kind {
        CONTENT,
        VADDR,
        SIZE
    }
}
