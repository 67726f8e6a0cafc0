/*
 * Allocates a Long64 object holding a primitive long, as a node whose virtualize step always turns
 * it into a virtual object. That virtual Long64 gets as its low and high fields the two 32-bit
 * halves of the value, either folded into int constants or read by LongLowWordNode and
 * LongHighWordNode, and then replaces this node. Long64EmulationNode can later read those fields
 * back and join them with LongCombineNode. As a result, a long that is wrapped in a Long64 and
 * unwrapped again need not be allocated at all.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import com.oracle.svm.webimage.longemulation.Long64;

import java.lang.reflect.Field;
import java.util.Collections;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.ObjectStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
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
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class NewLong64Node extends NewInstanceNode {

    public static final NodeClass<NewLong64Node> TYPE = NodeClass.create(NewLong64Node.class);

    /**
     * The primitive long value. Its low and high words become the fields of the virtual Long64
     * object in {@linkplain #virtualize(VirtualizerTool)}.
     */
    @Input protected ValueNode value;

    public NewLong64Node(ResolvedJavaType type, ValueNode primitiveLong, Stamp stamp) {
        // The true argument asks for the fields to be filled with defaults, and null is passed as
        // the frame state.
        super(TYPE, type, true, null);
        this.value = primitiveLong;
        // The stamp is replaced with the given one after the parent constructor runs.
        setStamp(stamp);
    }

    public static NewLong64Node create(ValueNode primitiveLong, MetaAccessProvider metaAccess) {
        // Only adds the node to the graph; wiring it into control flow is left to the caller.
        NewLong64Node n = new NewLong64Node(metaAccess.lookupJavaType(Long64.class), primitiveLong, nonNullLong64Stamp(metaAccess));
        primitiveLong.graph().add(n);
        return n;
    }

    public static ObjectStamp nonNullLong64Stamp(MetaAccessProvider metaAccess) {
        // Exact and non-null: the value is a Long64 itself, never a subclass, and never null.
        return StampFactory.objectNonNull(TypeReference.createExactTrusted(metaAccess.lookupJavaType(Long64.class)));
    }

    public ValueNode getValue() {
        return value;
    }

    /**
     * The reflected Long64 fields are looked up once when the class loads, then turned into
     * compiler fields on each virtualize call.
     */
    private static Field LOW_FIELD;
    private static Field HIGH_FIELD;
    static {
        try {
            LOW_FIELD = Long64.class.getDeclaredField("low");
            HIGH_FIELD = Long64.class.getDeclaredField("high");
        } catch (NoSuchFieldException e) {
            JVMCIError.shouldNotReachHere(e);
        }
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        VirtualInstanceNode virtualInstanceNode = new VirtualInstanceNode(instanceClass(), false);
        // The word nodes read the alias of value as reported by the virtualizer, rather than value
        // itself.
        ValueNode alias = tool.getAlias(value);
        ResolvedJavaField[] fields = virtualInstanceNode.getFields();
        ValueNode[] entries = new ValueNode[fields.length];

        // Long64 must have exactly the two fields low and high. The entries array is indexed by
        // the positions the virtual instance reports, not by declaration order.
        assert NumUtil.assertArrayLength(fields, 2);

        ResolvedJavaField lowField = tool.getMetaAccess().lookupJavaField(LOW_FIELD);
        ResolvedJavaField highField = tool.getMetaAccess().lookupJavaField(HIGH_FIELD);
        int lowIndex = virtualInstanceNode.fieldIndex(lowField);
        int highIndex = virtualInstanceNode.fieldIndex(highField);
        // A constant long is split at compile time. For example, 0x0000_0001_0000_0002 gives low 2
        // and high 1, and -1 gives -1 for both words.
        if (value instanceof ConstantNode) {
            long longConstant = ((PrimitiveConstant) value.asConstant()).asLong();
            entries[lowIndex] = ConstantNode.forConstant(JavaConstant.forInt((int) longConstant), tool.getMetaAccess(), graph());
            entries[highIndex] = ConstantNode.forConstant(JavaConstant.forInt((int) (longConstant >>> Integer.SIZE)), tool.getMetaAccess(), graph());
        } else {
            // Non-constant values get word nodes added through the tool, so they enter the graph
            // only when the virtualization is applied.
            entries[lowIndex] = LongLowWordNode.forLowWord(alias, (IntegerStamp) alias.stamp(NodeView.DEFAULT));
            tool.addNode(entries[lowIndex]);
            entries[highIndex] = LongHighWordNode.forHighWord(alias, (IntegerStamp) alias.stamp(NodeView.DEFAULT));
            tool.addNode(entries[highIndex]);
        }
        // No monitors are recorded for the new object, and it is not forced to stay virtual, so it
        // may still be materialized where a real object is needed.
        tool.createVirtualObject(virtualInstanceNode, entries, Collections.emptyList(), getNodeSourcePosition(), false);
        tool.replaceWithVirtual(virtualInstanceNode);
    }
}
