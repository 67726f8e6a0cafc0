// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.pltgot;

import jdk.vm.ci.code.site.InfopointReason;

public class GOTCall extends jdk.vm.ci.code.site.Infopoint {
    private final jdk.vm.ci.meta.ResolvedJavaMethod method;

    public GOTCall(int pcOffset, Object debugInfo, InfopointReason reason, jdk.vm.ci.meta.ResolvedJavaMethod method) {
        super(pcOffset, (jdk.vm.ci.code.DebugInfo) debugInfo, reason);
        this.method = method;
    }

}
