// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.loop;

import jdk.graal.compiler.nodes.loop.Loop;

public class EnterpriseLoopUtility {

    public static Object loopSize(Loop arg0) {
        return null;
    }
}
