// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.graph;

import java.util.List;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;

public class MergeableState<T> {

    public boolean merge(AbstractMergeNode merge, List<Object> withStates) {
        return false;
    }

    public void afterSplit(AbstractBeginNode node) {
    }
}
