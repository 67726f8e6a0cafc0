// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

public class HostedPatcher {

    /**
     * Patches nothing here, unlike the builder's.
     */
    public void patch(int arg0, int arg1, Object arg2) {
    }
}
