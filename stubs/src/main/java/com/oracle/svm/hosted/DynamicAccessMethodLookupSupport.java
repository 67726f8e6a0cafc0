// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class DynamicAccessMethodLookupSupport {

    public enum DynamicAccessKind {
        Reflection,
        Resource,
        Foreign
    }
}
