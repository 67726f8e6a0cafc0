// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;

/** A pause hint to the processor inside a spin loop. */
public final class PauseNode extends FixedWithNextNode {
    public static final NodeClass<PauseNode> TYPE = NodeClass.create(PauseNode.class);

    public PauseNode() {
        super(TYPE, StampFactory.forVoid());
    }

    /** In a built image, the pause instruction; on a plain JVM, a spin-wait hint. */
    public static void pause() {
        Thread.onSpinWait();
    }
}
