/*
 * Computes an array's length without faulting on a null reference. On lowering, CoverageBranchNode
 * rewrites the node into an if on array == null. The true branch yields the constant 0, the false
 * branch reads the real length, and a phi picks the result. For a null array the value is 0; for
 * an array of 5 elements it is 5.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_2, //
        size = NodeSize.SIZE_1, //
        cyclesRationale =  "This node gets the same cost as ArrayLengthNode")
public class CoverageArrayLengthNode extends CoverageBranchNode implements MemoryAccess {
    public static final NodeClass<CoverageArrayLengthNode> TYPE = NodeClass.create(CoverageArrayLengthNode.class);

    @Input ValueNode array;

    public CoverageArrayLengthNode(NodeClass<? extends CoverageArrayLengthNode> nc, ValueNode array) {
        // The stamp is a 32-bit int, matching an array length. fastPath is false, so the If gets
        // the slow-path profile, which marks the null (true) branch as the unlikely one.
        super(nc, StampFactory.forInteger(32), false);
        this.array = array;
    }

    public CoverageArrayLengthNode(ValueNode array) {
        this(TYPE, array);
    }

    @Override
    LogicNode createCondition(LoweringTool tool) {
        // The true branch is the null case, so createTrueValue handles null and createFalseValue
        // handles a real array.
        return IsNullNode.create(this.array);
    }

    @Override
    ValueNode createTrueValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end) {
        return ConstantNode.forInt(0);
    }

    @Override
    ValueNode createFalseValue(LoweringTool tool, FixedWithNextNode begin, FixedNode end) {
        // The PiNode is anchored at the false-branch begin and records that array is non-null from
        // there on, so the length read after it needs no null check of its own.
        PiNode pi = new PiNode(this.array, StampFactory.objectNonNull(), begin.asNode());
        ArrayLengthNode length = graph().addOrUniqueWithInputs(new ArrayLengthNode(pi));
        // Puts the length read right after begin, inside the false branch and before its EndNode,
        // so it runs only when the array is non-null.
        graph().addAfterFixed(begin, length);
        return length;
    }

    /**
     * Reports the array-length location, so memory ordering treats this node as a read of an
     * array's length.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return NamedLocationIdentity.ARRAY_LENGTH_LOCATION;
    }
}
