// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.core.meta.SharedMethod;

public class HostedPLTGOTConfiguration {

    public static HostedPLTGOTConfiguration singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(HostedPLTGOTConfiguration.class);
    }

    /** Whether the call from the caller to the callee goes through the PLT and GOT. */
    public boolean shouldCallViaPLTGOT(SharedMethod caller, SharedMethod callee) {
        return canBeCalledViaPLTGOT(callee);
    }

    public static boolean canBeCalledViaPLTGOT(SharedMethod arg0) {
        return false;
    }
}
