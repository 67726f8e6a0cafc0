// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.hosted.meta.HostedMethod;

public class GOTEntryAllocator {

    public int getMethodGOTEntry(HostedMethod arg0) {
        // Always 0 here; the builder gives each method its own entry.
        return 0;
    }

    public Object queryGOTEntry(HostedMethod arg0) {
        return null;
    }

    private com.oracle.svm.hosted.meta.HostedMethod[] got = new com.oracle.svm.hosted.meta.HostedMethod[0];

    /** The methods of the GOT, by entry. */
    public com.oracle.svm.hosted.meta.HostedMethod[] getGOT() {
        return got;
    }
}
