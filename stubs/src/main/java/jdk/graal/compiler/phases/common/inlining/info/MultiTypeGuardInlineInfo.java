// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining.info;

import java.util.ArrayList;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import org.graalvm.collections.EconomicSet;

import jdk.graal.compiler.nodes.spi.CoreProviders;

public class MultiTypeGuardInlineInfo {
    public MultiTypeGuardInlineInfo(Invoke arg0, ArrayList arg1, ArrayList arg2, ArrayList arg3, double arg4, boolean arg5, Object arg6) {
    }


    public void inline(CoreProviders arg0, String arg1) {
    }

    protected EconomicSet<Node> doInline(int index, Invoke invoke, String reason) {
        return null;
    }
}
