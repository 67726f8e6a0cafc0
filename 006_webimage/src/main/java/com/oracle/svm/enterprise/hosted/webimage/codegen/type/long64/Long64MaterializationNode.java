/*
 * Floating node for a long built from two 32-bit values, used by Long64UnwrapNode in place of an
 * emulation object that escape analysis has virtualized. create computes the 64-bit stamp from the
 * stamps of both halves, and the getters return the halves unchanged.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/**
 * This is a helper node that lets us create a floating node that represents a long assembled from
 * its low and high 32 bits.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class Long64MaterializationNode extends FloatingNode {
    public static final NodeClass<Long64MaterializationNode> TYPE = NodeClass.create(Long64MaterializationNode.class);

    @Node.Input
    protected ValueNode lowBits;

    @Node.Input
    protected ValueNode highBits;

    /**
     * Takes the stamp as given; create computes it from the inputs.
     */
    public Long64MaterializationNode(ValueNode lowBits, ValueNode highBits, IntegerStamp stamp) {
        super(TYPE, stamp);
        this.lowBits = lowBits;
        this.highBits = highBits;
    }

    public static Long64MaterializationNode create(ValueNode lowBits, ValueNode highBits) {
        // Create the unified stamp from the low and high bits stamp

        IntegerStamp lowStamp = (IntegerStamp) lowBits.stamp(NodeView.DEFAULT);
        // Both halves must carry integer stamps, or these casts fail.
        IntegerStamp highStamp = (IntegerStamp) highBits.stamp(NodeView.DEFAULT);
        // The shift binds tighter than the or, so each mask is low | (high << 32). Example: low
        // mustBeSet 0x1 and high mustBeSet 0x2 give 0x0000000200000001.
        IntegerStamp fullStamp = IntegerStamp.stampForMask(64,
                        lowStamp.mustBeSet() | highStamp.mustBeSet() << 32,
                        lowStamp.mayBeSet() | highStamp.mayBeSet() << 32);
        return new Long64MaterializationNode(lowBits, highBits, fullStamp);
    }

    public ValueNode getLowBits() {
        return lowBits;
    }

    public ValueNode getHighBits() {
        return highBits;
    }
}
