// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

/**
 * Fields of a node that an inlined node keeps its state in. The fields are reached through var
 * handles made from the lookup of the class that declares them.
 */
public final class InlineSupport {

    private InlineSupport() {
    }

    static VarHandle handle(MethodHandles.Lookup lookup, String field) {
        try {
            Class<?> owner = lookup.lookupClass();
            return lookup.findVarHandle(owner, field, owner.getDeclaredField(field).getType());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + field + " in " + lookup.lookupClass().getName(), e);
        }
    }

    /** Marks a field that is read and written through a var handle. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface UnsafeAccessedField {
    }

    /** A field that an inline method needs from its target. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.PARAMETER)
    @Repeatable(RequiredFields.class)
    public @interface RequiredField {

        Class<? extends InlinableField> value();

        int bits() default 0;

        Class<?> type() default Object.class;
    }

    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.PARAMETER)
    public @interface RequiredFields {

        RequiredField[] value();
    }

    /** A field an inlined node can keep its state in. */
    public abstract static class InlinableField {

        InlinableField() {
        }
    }

    /** A range of bits of an int field. */
    public static final class StateField extends InlinableField {

        private final VarHandle handle;
        private final int bitOffset;
        private final int mask;

        private StateField(VarHandle handle, int bitOffset, int bitLength) {
            this.handle = handle;
            this.bitOffset = bitOffset;
            this.mask = bitLength >= 32 ? -1 : ((1 << bitLength) - 1) << bitOffset;
        }

        public static StateField create(MethodHandles.Lookup lookup, String field) {
            return new StateField(handle(lookup, field), 0, 32);
        }

        /** The bits from bitOffset on, bitLength of them, of this field's bits. */
        public StateField subUpdater(int newBitOffset, int bitLength) {
            return new StateField(handle, bitOffset + newBitOffset, bitLength);
        }

        public int get(Node node) {
            return ((int) handle.get(node) & mask) >>> bitOffset;
        }

        /** Writes only this field's bits; the other bits of the int stay. */
        public void set(Node node, int value) {
            int old = (int) handle.get(node);
            handle.set(node, (old & ~mask) | ((value << bitOffset) & mask));
        }
    }

    /** A field that holds a reference. */
    public static final class ReferenceField<T> extends InlinableField {

        private final VarHandle handle;
        private final Class<T> type;

        private ReferenceField(VarHandle handle, Class<T> type) {
            this.handle = handle;
            this.type = type;
        }

        public static <T> ReferenceField<T> create(MethodHandles.Lookup lookup, String field, Class<T> type) {
            return new ReferenceField<>(handle(lookup, field), type);
        }

        public T get(Node node) {
            return type.cast(handle.get(node));
        }

        public T getVolatile(Node node) {
            return type.cast(handle.getVolatile(node));
        }

        public boolean compareAndSet(Node node, T expect, T update) {
            return handle.compareAndSet(node, expect, update);
        }
    }

    /** The fields an inlined node gets from the node it is inlined into. */
    public static final class InlineTarget {

        private final Class<?> targetClass;
        private final InlinableField[] fields;

        private InlineTarget(Class<?> targetClass, InlinableField[] fields) {
            this.targetClass = targetClass;
            this.fields = fields;
        }

        public static InlineTarget create(Class<?> targetClass, InlinableField... fields) {
            return new InlineTarget(targetClass, fields);
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        /** The state field at the index, which must hold at least bitLength bits. */
        public StateField getState(int index, int bitLength) {
            StateField field = (StateField) fields[index];
            if (Integer.bitCount(field.mask) < bitLength) {
                throw new IllegalArgumentException("State field " + index + " has fewer than " + bitLength + " bits.");
            }
            return field;
        }
    }
}
