// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.hub;

public class DynamicHubSupport {
    /** The largest type id the builder handed out. */
    private int maxTypeId;

    public int getMaxTypeId() {
        return maxTypeId;
    }
}
