// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.core.meta.SharedMethod;

public class HostedPLTGOTConfiguration {

    public static boolean singleton() {
        return false;
    }

    public static boolean canBeCalledViaPLTGOT(SharedMethod arg0) {
        return false;
    }
}
