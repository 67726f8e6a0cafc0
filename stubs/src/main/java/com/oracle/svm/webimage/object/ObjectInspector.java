// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.object;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.JavaConstant;

/** How the objects of the image heap are seen by the web back ends' heap writers. */
public class ObjectInspector {

    /** One value of the image heap, by its constant. */
    public abstract static class ObjectDefinition {
        /** Where the binary heap holds the object; -1 while it holds none. */
        public int offset = -1;
        private final JavaConstant constant;

        protected ObjectDefinition(JavaConstant constant) {
            this.constant = constant;
        }

        public JavaConstant getConstant() {
            return constant;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " " + constant;
        }
    }

    /** A primitive value, a field's or an element's. */
    public static class ValueType extends ObjectDefinition {
        public ValueType(JavaConstant constant) {
            super(constant);
        }

        public boolean asBoolean() {
            return getConstant().asBoolean();
        }

        public byte asByte() {
            return (byte) getConstant().asInt();
        }

        public short asShort() {
            return (short) getConstant().asInt();
        }

        public char asChar() {
            return (char) getConstant().asInt();
        }

        public int asInt() {
            return getConstant().asInt();
        }

        public float asFloat() {
            return getConstant().asFloat();
        }

        public long asLong() {
            return getConstant().asLong();
        }

        public double asDouble() {
            return getConstant().asDouble();
        }
    }

    /** A string, written as its UTF-8 bytes. */
    public static class StringType extends ObjectDefinition {
        private final String value;

        public StringType(JavaConstant constant, String value) {
            super(constant);
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public byte[] getBytes() {
            return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** An array with the definitions of its elements. */
    public static class ArrayType<T extends ObjectDefinition> extends ObjectDefinition {
        public final HostedType componentType;
        public final List<T> elements;
        /** Whether every element has the same value, so that one stands for all. */
        public final boolean isAllEqual;

        public ArrayType(JavaConstant constant, HostedType componentType, List<T> elements) {
            super(constant);
            this.componentType = componentType;
            this.elements = elements;
            this.isAllEqual = !elements.isEmpty() && elements.stream().allMatch(e -> e.getConstant().equals(elements.get(0).getConstant()));
        }

        public int length() {
            return elements.size();
        }
    }

    /** The instance fields of a class, in the order its objects are written, and the class's id. */
    public static class ClassFields {
        public final List<HostedField> fields;
        private final int id;

        public ClassFields(int id, List<HostedField> fields) {
            this.id = id;
            this.fields = fields;
        }

        public int getId() {
            return id;
        }
    }

    /** An object with the definitions of its field values, in the order of its class's fields. */
    public static class ObjectType extends ObjectDefinition {
        public final ClassFields fields;
        public final List<ObjectDefinition> members;

        public ObjectType(JavaConstant constant, ClassFields fields, List<ObjectDefinition> members) {
            super(constant);
            this.fields = fields;
            this.members = members;
        }
    }

    /** A field that holds a method, by the method's index. */
    public static class MethodPointerType extends ObjectDefinition {
        private final int index;

        public MethodPointerType(JavaConstant constant, int index) {
            super(constant);
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
