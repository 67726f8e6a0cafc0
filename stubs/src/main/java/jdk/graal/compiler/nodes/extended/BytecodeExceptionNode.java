// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.memory.AbstractMemoryCheckpoint;

public class BytecodeExceptionNode extends AbstractMemoryCheckpoint {
    protected BytecodeExceptionNode(NodeClass<? extends BytecodeExceptionNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public enum BytecodeExceptionKind {
        NEGATIVE_ARRAY_SIZE
    }
}
