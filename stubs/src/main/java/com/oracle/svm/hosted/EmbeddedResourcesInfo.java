// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class EmbeddedResourcesInfo {

    public Object getRegisteredResources() {
        return null;
    }

    public static EmbeddedResourcesInfo singleton() {
        return null;
    }
}
