// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.heap;

/** An array of the image heap: its type and its element values. */
public class ImageHeapArray extends ImageHeapConstant {
    private final com.oracle.graal.pointsto.meta.AnalysisType type;
    private final Object[] elements;

    public ImageHeapArray(com.oracle.graal.pointsto.meta.AnalysisType type, int length) {
        super(null);
        this.type = type;
        this.elements = new Object[length];
    }

    public com.oracle.graal.pointsto.meta.AnalysisType getType() {
        return type;
    }

    public int getLength() {
        return elements.length;
    }

    public Object getElement(int index) {
        return elements[index];
    }

    public void setElement(int index, Object value) {
        elements[index] = value;
    }
}
