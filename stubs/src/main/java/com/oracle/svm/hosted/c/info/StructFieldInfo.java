// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

public class StructFieldInfo {
    public String getName() { return null; }
    public Object getOffsetInfo() { return null; }
    public Object getSizeInfo() { return null; }
    public Iterable<ElementInfo> getChildren() { return null; }
}
