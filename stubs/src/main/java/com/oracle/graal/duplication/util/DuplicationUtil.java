// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.duplication.util;

import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IfNode;

public class DuplicationUtil {

    public static FrameState findLastFrameState(IfNode arg0) {
        return null;
    }
}
