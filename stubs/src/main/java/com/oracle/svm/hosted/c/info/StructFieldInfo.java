// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

/** A field of a C struct: its offset and size; its accessors are its children. */
public class StructFieldInfo extends ElementInfo {
    private final PropertyInfo<Integer> offsetInfo;
    private final PropertyInfo<Integer> sizeInfo;

    public StructFieldInfo(String name, int offset, int size) {
        super(name);
        this.offsetInfo = new PropertyInfo<>(offset);
        this.sizeInfo = new PropertyInfo<>(size);
    }

    public PropertyInfo<Integer> getOffsetInfo() {
        return offsetInfo;
    }

    public PropertyInfo<Integer> getSizeInfo() {
        return sizeInfo;
    }

    @Override
    public void accept(InfoTreeVisitor visitor) {
        visitor.visitStructFieldInfo(this);
    }
}
