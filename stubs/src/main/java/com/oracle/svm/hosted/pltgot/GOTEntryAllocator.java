// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.hosted.meta.HostedMethod;

public class GOTEntryAllocator {

    public int getMethodGOTEntry(HostedMethod arg0) {
        return 0;
    }

    public Object queryGOTEntry(HostedMethod arg0) {
        return null;
    }
}
