package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/**
 * This is the counterpart to {@linkplain LongHighWordNode} and {@linkplain LongLowWordNode}, who
 * separate the high and low words of a long stored as a junction of two integers. This node forms
 * that long again from its low and high words, e.g. in
 * {@linkplain Long64EmulationNode#virtualize Virtualization}.
 *
 * @see LongHighWordNode#forHighWord(ValueNode, IntegerStamp)
 * @see LongLowWordNode#forLowWord(ValueNode, IntegerStamp)
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class LongCombineNode extends FloatingNode {

    /**
     * Floating node that joins two 32-bit words into one 64-bit long.
     */
    public static final NodeClass<LongCombineNode> TYPE = NodeClass.create(LongCombineNode.class);

    @Input protected ValueNode lowBits;

    @Input protected ValueNode highBits;

    public LongCombineNode(ValueNode lowBits, ValueNode highBits, IntegerStamp stamp) {
        super(TYPE, stamp);
        this.lowBits = lowBits;
        this.highBits = highBits;
    }

    public static LongCombineNode create(ValueNode lowBits, ValueNode highBits) {
        IntegerStamp lowBitsStamp = (IntegerStamp) lowBits.stamp(NodeView.DEFAULT);
        IntegerStamp highBitsStamp = (IntegerStamp) highBits.stamp(NodeView.DEFAULT);
        // The high masks are cast to long before the shift, so the bits are not lost to 32-bit
        // shifting. For example, low 0x1 and high 0x2 give 0x2_0000_0001.
        IntegerStamp combinedStamp = IntegerStamp.stampForMask(Long.SIZE,
                        lowBitsStamp.mustBeSet() | ((long) highBitsStamp.mustBeSet() << Integer.SIZE),
                        lowBitsStamp.mayBeSet() | ((long) highBitsStamp.mayBeSet() << Integer.SIZE));

        return new LongCombineNode(lowBits, highBits, combinedStamp);
    }

    public ValueNode getLowBits() {
        return lowBits;
    }

    public ValueNode getHighBits() {
        return highBits;
    }
}
