/*
 * Marks a use of an emulated 64-bit long held in a Long64 object, as a fixed node that wraps the
 * node producing that object and carries the stamp it is given. During virtualization, if the
 * producer has become a virtual Long64 instance, this node is replaced by a LongCombineNode of
 * that instance's low and high field values, so the object need not be materialized. Otherwise the
 * node stays as it is.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.webimage.longemulation.Long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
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
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.MetaAccessProvider;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class Long64EmulationNode extends FixedWithNextNode implements Virtualizable {

    public static final NodeClass<Long64EmulationNode> TYPE = NodeClass.create(Long64EmulationNode.class);

    /**
     * Resolves the reflected Long64 low and high fields to compiler fields during virtualization.
     */
    private final MetaAccessProvider metaAccess;

    /**
     * The node producing the Long64 object. If its alias is a virtual instance, this node is
     * replaced by a {@linkplain LongCombineNode} of the object's low and high fields.
     */
    @Input(InputType.Value) ValueNode longValue;

    public Long64EmulationNode(ValueNode longNode, Stamp stamp, MetaAccessProvider metaAccess) {
        super(TYPE, stamp);
        this.longValue = longNode;
        this.metaAccess = metaAccess;
    }

    /**
     * Creates the node and adds it to the graph of {@code longNode}.
     */
    public static Long64EmulationNode create(ValueNode longNode, MetaAccessProvider metaAccess, IntegerStamp stamp) {
        Long64EmulationNode n = new Long64EmulationNode(longNode, stamp, metaAccess);
        // Only adds the node to the graph; linking it into the fixed control flow is left to the
        // caller.
        longNode.graph().add(n);
        return n;
    }

    public ValueNode getLongValue() {
        return longValue;
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        // The alias is the virtual object standing for longValue if escape analysis virtualized
        // it, otherwise an ordinary node, in which case nothing happens.
        ValueNode alias = tool.getAlias(longValue);
        if (alias instanceof VirtualInstanceNode) {
            try {
                // Field indices are found by reflecting on Long64 by name on each call. A missing
                // field is treated as unreachable.
                int lowIndex = ((VirtualInstanceNode) alias).fieldIndex(metaAccess.lookupJavaField(Long64.class.getDeclaredField("low")));
                int highIndex = ((VirtualInstanceNode) alias).fieldIndex(metaAccess.lookupJavaField(Long64.class.getDeclaredField("high")));
                LongCombineNode combined = LongCombineNode.create(tool.getEntry((VirtualObjectNode) alias, lowIndex), tool.getEntry((VirtualObjectNode) alias, highIndex));
                tool.addNode(combined);
                // Uses of this node now see the recombined value, built from the current virtual
                // field entries. For example, after NewLong64Node virtualizes the constant
                // 0x0000_0001_0000_0002, the entries are low 2 and high 1, and they are joined
                // back here.
                tool.replaceWith(combined);
            } catch (NoSuchFieldException e) {
                JVMCIError.shouldNotReachHere(e);
            }
        }
    }
}
