// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow.builder;

public class TypeFlowBuilder<T> {

    public Object get() {
        return null;
    }

    public void addObserverDependency(Object arg0) {
    }
}
