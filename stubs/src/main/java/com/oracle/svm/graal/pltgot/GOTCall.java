// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.pltgot;

import com.oracle.svm.core.meta.SharedMethod;
import jdk.vm.ci.code.site.InfopointReason;

public class GOTCall extends jdk.vm.ci.code.site.Infopoint {
    private final SharedMethod method;

    public GOTCall(int arg0, Object arg1, InfopointReason arg2, SharedMethod arg3) {
        super(arg0, (jdk.vm.ci.code.DebugInfo) arg1, arg2);
        this.method = arg3;
    }

}
