/*
 * Fixed node that turns a long64 emulation object back into a primitive long. unwrap builds it
 * with the caller's stamp and adds it to the input's graph. During escape analysis, virtualize
 * checks whether the input aliases a virtual instance. If it does, virtualize reads the values
 * held in the object's low and high fields, builds a Long64MaterializationNode from them and
 * replaces this node with it. Otherwise the node stays as it is.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.hosted.webimage.codegen.WebImageJSProviders;
import com.oracle.svm.hosted.webimage.codegen.long64.Long64Provider;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.Virtualizable;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.virtual.VirtualInstanceNode;

/**
 * This class takes a long64 emulation node as input. If that node is represented as a virtual
 * object, this node is replaced by a {@link Long64MaterializationNode} built from the object's low
 * and high fields.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class Long64UnwrapNode extends FixedWithNextNode implements Virtualizable {

    public static final NodeClass<Long64UnwrapNode> TYPE = NodeClass.create(Long64UnwrapNode.class);

    /**
     * The emulation object; virtualize resolves it through its alias.
     */
    @Node.Input(InputType.Value)
    ValueNode longEmulationNode;

    public Long64UnwrapNode(ValueNode longEmulationNode, Stamp stamp) {
        super(TYPE, stamp);
        this.longEmulationNode = longEmulationNode;
    }

    public static Long64UnwrapNode unwrap(ValueNode n, IntegerStamp stamp) {
        Long64UnwrapNode unwrapNode = new Long64UnwrapNode(n, stamp);
        // The node is only added to the graph; placing it in the control flow is left to the
        // caller.
        n.graph().add(unwrapNode);
        return unwrapNode;
    }

    public ValueNode getLong64Emulation() {
        return longEmulationNode;
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        ValueNode alias = tool.getAlias(longEmulationNode);

        if (alias instanceof VirtualInstanceNode) {
            VirtualInstanceNode virtualInstanceNode = (VirtualInstanceNode) alias;
            Long64Provider long64Provider = WebImageJSProviders.singleton().getLong64Provider();
            // Field positions come from the provider's resolved low and high fields rather than
            // being assumed.
            int lowFieldIndex = virtualInstanceNode.fieldIndex(long64Provider.getField("low"));
            int highFieldIndex = virtualInstanceNode.fieldIndex(long64Provider.getField("high"));

            // getEntry yields whatever value the virtual object currently holds in each field, for
            // example the halves set by Long64WrapNode.
            ValueNode lowEntry = tool.getEntry(virtualInstanceNode, lowFieldIndex);
            ValueNode highEntry = tool.getEntry(virtualInstanceNode, highFieldIndex);
            ValueNode stackAllocatedNode = Long64MaterializationNode.create(lowEntry, highEntry);
            // The new node is registered with the tool before it replaces this one.
            tool.addNode(stackAllocatedNode);
            tool.replaceWith(stackAllocatedNode);
        }
    }
}
