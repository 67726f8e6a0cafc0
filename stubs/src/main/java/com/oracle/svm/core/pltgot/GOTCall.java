// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pltgot;

import jdk.vm.ci.code.site.InfopointReason;

public class GOTCall {
    public GOTCall(Integer arg0, Object arg1, InfopointReason arg2, Object arg3) {
    }

}
