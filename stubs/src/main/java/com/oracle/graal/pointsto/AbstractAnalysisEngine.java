// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

import com.oracle.graal.vector.replacements.CopyOfNode;

public class AbstractAnalysisEngine {

    public static Object sourcePosition(CopyOfNode arg0) {
        return null;
    }
}
