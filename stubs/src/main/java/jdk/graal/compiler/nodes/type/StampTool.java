// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.type;

import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;

public class StampTool {

    /**
     * Always null here; the compiler gives an object stamp's type.
     */
    public static ResolvedJavaType typeOrNull(Stamp arg0) {
        return null;
    }

    public static boolean isPointerAlwaysNull(Object arg0) {
        return false;
    }

    public static boolean isPointerNonNull(Object arg0) {
        return false;
    }
}
