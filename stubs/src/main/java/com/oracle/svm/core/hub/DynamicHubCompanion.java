// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

public class DynamicHubCompanion {

    public Object getDynamicHub() {
        return null;
    }
}
