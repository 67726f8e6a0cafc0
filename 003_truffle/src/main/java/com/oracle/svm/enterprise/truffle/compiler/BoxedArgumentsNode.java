package com.oracle.svm.enterprise.truffle.compiler;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.StateSplit;

/**
 * Holds the start's frame state while the typed parameters of an indirect typed entry are boxed
 * into the arguments array; fixupFrameStates gives the state back to the start and unlinks it.
 */
@NodeInfo
final class BoxedArgumentsNode extends FixedWithNextNode implements StateSplit {
    public static final NodeClass<BoxedArgumentsNode> TYPE = NodeClass.create(BoxedArgumentsNode.class);

    @Node.OptionalInput(InputType.State) private FrameState stateAfter;
    @Node.OptionalInput(InputType.Anchor) private BeginNode begin;

    BoxedArgumentsNode() {
        super(TYPE, StampFactory.forVoid());
    }

    void setBegin(BeginNode begin) {
        updateUsages(this.begin, begin);
        this.begin = begin;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }

    @Override
    public void setStateAfter(FrameState x) {
        updateUsages(stateAfter, x);
        stateAfter = x;
    }
}
