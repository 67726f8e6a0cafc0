// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pltgot;

import jdk.vm.ci.code.DebugInfo;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.code.site.InfopointReason;

/** A call through the global offset table, at its offset in the code, to the method it calls. */
public class GOTCall extends Infopoint {
    private final Object target;

    public GOTCall(Integer arg0, Object arg1, InfopointReason arg2, Object arg3) {
        super(arg0, (DebugInfo) arg1, arg2);
        this.target = arg3;
    }
}
