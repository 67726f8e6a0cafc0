/*
 * Allocation node that boxes a primitive long into the long64 emulation type, whose two fields
 * hold its low and high halves. wrap builds it with the type and stamp given by the Long64Provider
 * and adds it to the input's graph. As a NewInstanceNode it takes part in escape analysis.
 * virtualize replaces the allocation with a virtual object whose field values are the two int
 * halves, which Long64UnwrapNode can then read back directly.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Provider;

import java.util.Collections;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.java.NewInstanceNode;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.virtual.VirtualInstanceNode;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class Long64WrapNode extends NewInstanceNode {

    public static final NodeClass<Long64WrapNode> TYPE = NodeClass.create(Long64WrapNode.class);

    @Node.Input
    protected ValueNode primitiveLong;

    public Long64WrapNode(ResolvedJavaType type, ValueNode primitiveLong, Stamp stamp) {
        super(TYPE, type, true, null);
        this.primitiveLong = primitiveLong;
        // Overrides the stamp chosen by the superclass constructor with the caller's.
        setStamp(stamp);
    }

    public static Long64WrapNode wrap(ValueNode n) {
        Long64Provider long64Provider = WebImageJSProviders.singleton().getLong64Provider();
        Long64WrapNode wrapNode = new Long64WrapNode(long64Provider.getLong64Type(), n, long64Provider.getLong64Stamp());
        // As with Long64UnwrapNode.unwrap, the node is only added to the graph and the caller
        // places it.
        n.graph().add(wrapNode);
        return wrapNode;
    }

    public ValueNode getWrappedNode() {
        return primitiveLong;
    }

    /**
     * Replaces this allocation with a {@link VirtualInstanceNode} whose low and high fields hold
     * the two 32-bit halves of the wrapped long. Constant longs are split directly; otherwise the
     * halves are read with a {@link Long64LoadLowBitsNode} and a {@link Long64LoadHighBitsNode}.
     */
    @Override
    public void virtualize(VirtualizerTool tool) {
        VirtualInstanceNode virtualObject = new VirtualInstanceNode(instanceClass(), false);
        // The alias feeds only the non-constant path below.
        ValueNode aliasedPrimitiveLong = tool.getAlias(primitiveLong);

        ResolvedJavaField[] fields = virtualObject.getFields();
        ValueNode[] state = new ValueNode[fields.length];

        // The emulation type is expected to have exactly two fields, the halves, and state is
        // indexed by field position.
        assert NumUtil.assertArrayLength(fields, 2);

        Long64Provider long64Provider = WebImageJSProviders.singleton().getLong64Provider();
        ResolvedJavaField resolvedLowField = long64Provider.getField("low");
        ResolvedJavaField resolvedHighField = long64Provider.getField("high");

        int lowIndex = virtualObject.fieldIndex(resolvedLowField);
        int highIndex = virtualObject.fieldIndex(resolvedHighField);

        // A constant long is split at build time, with no load nodes.
        if (primitiveLong instanceof ConstantNode) {
            PrimitiveConstant longConstant = (PrimitiveConstant) primitiveLong.asConstant();

            long longValue = longConstant.asLong();

            // The int cast keeps the low 32 bits and the arithmetic shift brings the high word
            // down. Example: 0x0000000180000000 gives low 0x80000000, which is -2147483648, and
            // high 1; -1L gives -1 for both.
            state[lowIndex] = ConstantNode.forConstant(JavaConstant.forInt((int) longValue), tool.getMetaAccess(), graph());
            state[highIndex] = ConstantNode.forConstant(JavaConstant.forInt((int) (longValue >> 32)), tool.getMetaAccess(), graph());
        } else {
            // Each new floating node must be added through the tool so it enters the graph.
            state[lowIndex] = Long64LoadLowBitsNode.create(aliasedPrimitiveLong, (IntegerStamp) aliasedPrimitiveLong.stamp(NodeView.DEFAULT));
            tool.addNode(state[lowIndex]);

            state[highIndex] = Long64LoadHighBitsNode.create(aliasedPrimitiveLong, (IntegerStamp) aliasedPrimitiveLong.stamp(NodeView.DEFAULT));
            tool.addNode(state[highIndex]);
        }
        // The virtual object is created with no locks, then replaceWithVirtual points this
        // allocation's usages at it.
        tool.createVirtualObject(virtualObject, state, Collections.emptyList(), getNodeSourcePosition(), false);
        tool.replaceWithVirtual(virtualObject);
    }
}
