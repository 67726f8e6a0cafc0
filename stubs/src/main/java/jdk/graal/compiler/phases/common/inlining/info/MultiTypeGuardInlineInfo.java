// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining.info;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import org.graalvm.collections.EconomicSet;

import jdk.graal.compiler.nodes.spi.CoreProviders;

public class MultiTypeGuardInlineInfo {

    public void inline(CoreProviders arg0, String arg1) {
    }

    protected EconomicSet<Node> doInline(int index, Invoke invoke, String reason) {
        return null;
    }
}
