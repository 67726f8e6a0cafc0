// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

/** A C pointer type: the size of what it points to; its accessors are its children. */
public class PointerToInfo extends ElementInfo {
    private final PropertyInfo<Integer> sizeInfo;

    public PointerToInfo(String name, int size) {
        super(name);
        this.sizeInfo = new PropertyInfo<>(size);
    }

    public PropertyInfo<Integer> getSizeInfo() {
        return sizeInfo;
    }

    @Override
    public void accept(InfoTreeVisitor visitor) {
        visitor.visitPointerToInfo(this);
    }
}
