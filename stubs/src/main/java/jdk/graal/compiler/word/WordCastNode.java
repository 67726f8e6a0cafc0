// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;

/** Casts between a word and an object. */
public class WordCastNode extends FixedWithNextNode {
    public static final NodeClass<WordCastNode> TYPE = NodeClass.create(WordCastNode.class);

    private final ValueNode input;

    protected WordCastNode(Stamp stamp, ValueNode input) {
        super(TYPE, stamp);
        this.input = input;
    }

    public ValueNode getInput() {
        return input;
    }
}
