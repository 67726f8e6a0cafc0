// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.config;

import jdk.vm.ci.meta.JavaKind;

public class ObjectLayout {

    /** Where an object's identity hash code is kept. */
    public enum IdentityHashMode {
        OPTIONAL,
        /** The identity hash code is kept in the object's header. */
        OBJECT_HEADER,
        TYPE_SPECIFIC
    }
    public ObjectLayout() {
    }

    /** The older form: the layout of objects for a target, with each offset given. */
    public ObjectLayout(com.oracle.svm.core.SubstrateTargetDescription target, int referenceSize, int objectAlignment, int hubOffset, int firstFieldOffset, int arrayLengthOffset,
                    int arrayBaseOffset, int objectHeaderSize) {
        this.referenceSize = referenceSize;
        this.objectAlignment = objectAlignment;
        this.hubOffset = hubOffset;
        this.firstFieldOffset = firstFieldOffset;
        this.arrayLengthOffset = arrayLengthOffset;
        this.arrayBaseOffset = arrayBaseOffset;
    }

    private int referenceSize;
    private int objectAlignment;
    private int hubOffset;
    private int firstFieldOffset;
    private int arrayLengthOffset;
    private int arrayBaseOffset;

    public int getArrayBaseOffset(JavaKind arg0) { return arrayBaseOffset; }
    public int getArrayLengthOffset() { return arrayLengthOffset; }

    /** The size of one array element of the kind: a reference for objects, else the kind's bytes. */
    public int getArrayIndexScale(JavaKind elementKind) {
        return elementKind == JavaKind.Object ? getReferenceSize() : elementKind.getByteCount();
    }
    public int getHubOffset() { return hubOffset; }

    /** The size of a value of the kind: a reference for objects, else the kind's bytes. */
    public int sizeInBytes(JavaKind kind) {
        return getArrayIndexScale(kind);
    }

    /** The size of a reference: as given, else a machine word of the target. */
    public int getReferenceSize() {
        return referenceSize != 0 ? referenceSize : ConfigurationValues.getTarget().wordSize;
    }
    public int getAlignment() { return objectAlignment; }
    public int getFirstFieldOffset() { return firstFieldOffset; }

    public static ObjectLayout singleton() {
        return com.oracle.svm.core.config.ConfigurationValues.getObjectLayout();
    }

    private boolean identityHashFieldAtTypeSpecificOffset;

    /** Whether each type places the identity hash field at an offset of its own. */
    public boolean isIdentityHashFieldAtTypeSpecificOffset() {
        return identityHashFieldAtTypeSpecificOffset;
    }
}
