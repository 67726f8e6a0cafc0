// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

public class DynamicHubCompanion {

    private DynamicHub dynamicHub;

    public DynamicHub getDynamicHub() {
        return dynamicHub;
    }
}
