// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.gc.shared;

import java.util.function.BooleanSupplier;

/**
 * The fields of image classes that a native garbage collector reads or writes, each under the
 * conditions that make it needed. The conditions here are those of a plain build: the closed
 * type-world hub layout, no perf data and no continuations.
 */
public class NativeGCAccessedFields {
    public static final BooleanSupplier CLOSED_TYPE_WORLD_HUB_LAYOUT = () -> true;

    public static final BooleanSupplier OPEN_TYPE_WORLD_HUB_LAYOUT = () -> !CLOSED_TYPE_WORLD_HUB_LAYOUT.getAsBoolean();

    public static final BooleanSupplier USE_PERF_DATA = () -> false;

    public enum FieldAccessKind {
        READ,
        READ_WRITE
    }

    /** A class and the fields of it the collector accesses. */
    public static class AccessedClass {
        private final Class<?> clazz;
        private final AccessedField[] fields;

        public AccessedClass(Class<?> clazz, AccessedField[] fields) {
            this.clazz = clazz;
            this.fields = fields;
        }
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

    public static class StaticField extends AccessedField {
        public StaticField(String name, FieldAccessKind kind, BooleanSupplier... conditions) {
            super(name, kind, conditions);
        }
    }

    public static class InstanceField extends AccessedField {
        public InstanceField(String name, FieldAccessKind kind, BooleanSupplier... conditions) {
            super(name, kind, conditions);
        }
    }

    /** Whether the image supports continuations; a plain build does not. */
    public static class ContinuationsSupported implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return false;
        }
    }
}
