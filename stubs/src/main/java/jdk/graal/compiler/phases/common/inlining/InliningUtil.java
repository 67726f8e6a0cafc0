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

    public static UnmodifiableEconomicMap<Node, Node> inline(Invoke arg0, StructuredGraph arg1, boolean arg2, HostedMethod arg3, String arg4, String arg5) {
        return null;
    }

    public static void inline(Invoke arg0, StructuredGraph arg1, boolean arg2, HostedMethod arg3) {
    }

    public static Object mergeReturns(Object arg0, ArrayList arg1) {
        return null;
    }
}
