// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

/** Visits a tree of C information; each kind of element that a visitor cares for has its method. */
public abstract class InfoTreeVisitor {
    /**
     * These skip the children, unlike the builder's, which visit them.
     */
    protected void visitStructFieldInfo(StructFieldInfo info) {
    }

    protected void visitPointerToInfo(PointerToInfo info) {
    }
}
