// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.AbstractBeginNode;

/** The begin of an exception edge: it stands for the exception that was thrown. */
public class ExceptionObjectNode extends AbstractBeginNode {
    public static final NodeClass<ExceptionObjectNode> TYPE = NodeClass.create(ExceptionObjectNode.class);

    /**
     * The stamp here allows null; the compiler's is a non-null Throwable.
     */
    public ExceptionObjectNode() {
        super(TYPE, StampFactory.object());
    }
}
