// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

import java.util.ArrayList;
import java.util.List;

/** An element of the tree of C information: a struct, a field, an accessor, ... */
public abstract class ElementInfo {
    private final String name;
    private final List<ElementInfo> children = new ArrayList<>();

    protected ElementInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ElementInfo> getChildren() {
        return children;
    }

    /** Hands this element to the visitor's method for its kind; by default it visits the children. */
    public void accept(InfoTreeVisitor visitor) {
        for (ElementInfo child : children) {
            child.accept(visitor);
        }
    }
}
