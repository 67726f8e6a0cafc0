// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.gc.shared;

import java.util.function.BooleanSupplier;

/**
 * The fields of image classes that a native garbage collector reads or writes, each under the
 * conditions that make it needed. The conditions here are those of a plain build: the closed
 * type-world hub layout, no perf data and no continuations.
 */
public class NativeGCAccessedFields {
    /**
     * Always true in this stub, whereas the builder's supplier follows the build's hub layout.
     */
    public static final BooleanSupplier CLOSED_TYPE_WORLD_HUB_LAYOUT = () -> true;

    public static final BooleanSupplier OPEN_TYPE_WORLD_HUB_LAYOUT = () -> !CLOSED_TYPE_WORLD_HUB_LAYOUT.getAsBoolean();

    public enum FieldAccessKind {
        READ,
        READ_WRITE
    }

    /** A field by name, how it is accessed, and the conditions that must all hold for it to be needed. */
    public abstract static class AccessedField {
        private final String name;
        private final FieldAccessKind kind;
        private final BooleanSupplier[] conditions;

        protected AccessedField(String name, FieldAccessKind kind, BooleanSupplier... conditions) {
            this.name = name;
            this.kind = kind;
            this.conditions = conditions;
        }
    }
}
