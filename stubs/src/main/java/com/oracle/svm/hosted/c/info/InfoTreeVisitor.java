// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

public class InfoTreeVisitor {
    protected void visitPointerToInfo(PointerToInfo info) {}
    protected void visitStructFieldInfo(StructFieldInfo fieldInfo) {}
}
