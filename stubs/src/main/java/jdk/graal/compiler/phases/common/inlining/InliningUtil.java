// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining;

import java.util.ArrayList;
import jdk.graal.compiler.nodes.ReturnNode;

import com.oracle.svm.hosted.meta.HostedMethod;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import org.graalvm.collections.UnmodifiableEconomicMap;

public class InliningUtil {

    /**
     * Does nothing here; the compiler's inline puts the given graph in place of the invoke.
     */
    public static void inline(Invoke arg0, StructuredGraph arg1, boolean arg2, HostedMethod arg3) {
    }
}
