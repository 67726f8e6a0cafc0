// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.FrameState;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.FixedWithNextNode;

import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaType;

public class NewInstanceNode extends FixedWithNextNode {
    public static final NodeClass<NewInstanceNode> TYPE = NodeClass.create(NewInstanceNode.class);


    private ResolvedJavaType instanceClass;

    protected NewInstanceNode(NodeClass<? extends NewInstanceNode> c, ResolvedJavaType type, boolean fillContents, FrameState stateBefore) {
        super(c, StampFactory.forVoid());
        this.instanceClass = type;
    }

    public ResolvedJavaType instanceClass() {
        return instanceClass;
    }

    /** Replaces the allocation by a virtual object where the tool allows. */
    public void virtualize(VirtualizerTool tool) {
    }

    /**
     * Empty here; the compiler moves every usage to the given node.
     */
    public void replaceAtUsages(SubstrateNewHybridInstanceNode arg0) {
    }

    /**
     * Always false here; the compiler's hasUsages reports whether any node uses this one.
     */
    public boolean hasUsages() {
        return false;
    }
    public NewInstanceNode(JavaType arg0, boolean arg1, Object arg2) {
        super(TYPE, StampFactory.forVoid());
        this.instanceClass = arg0 instanceof ResolvedJavaType resolved ? resolved : null;
    }
}
