// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.loop;

import jdk.graal.compiler.nodes.loop.Loop;

public class EnterpriseLoopUtility {

    public static int loopSize(Loop arg0) {
        return 0;
    }
}
