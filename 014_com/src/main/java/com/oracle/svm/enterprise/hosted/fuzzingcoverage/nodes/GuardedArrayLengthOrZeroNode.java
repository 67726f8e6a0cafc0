/*
 * Lowers to a null-guarded read of an array's length: the result is 0 when the array value is
 * null, and otherwise its length. For example, an array of five elements gives 5. The expansion is
 * done by GetGuardedOrDefaultNode. This class supplies an is-null condition, a constant zero on
 * the true branch, and an array-length read on the false branch. expectTrue is false, so the null
 * case is profiled as the slow path.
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
@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_1, cyclesRationale = "This node gets the same cost as ArrayLengthNode")
public class GuardedArrayLengthOrZeroNode extends GetGuardedOrDefaultNode implements MemoryAccess {

    public static final NodeClass<GuardedArrayLengthOrZeroNode> TYPE = NodeClass.create(GuardedArrayLengthOrZeroNode.class);

    @Input ValueNode arrayValue;

    public GuardedArrayLengthOrZeroNode(NodeClass<? extends GuardedArrayLengthOrZeroNode> c, ValueNode arrayValue) {
        // The result is a 32-bit integer stamp, which is also the stamp of the merge phi. Passing
        // false marks the null branch as unlikely.
        super(c, StampFactory.forInteger(32), false);
        this.arrayValue = arrayValue;
    }

    public GuardedArrayLengthOrZeroNode(ValueNode arrayValue) {
        this(TYPE, arrayValue);
    }

    @Override
    LogicNode makeCondition(LoweringTool tool) {
        // The condition is true when the value is null, which selects the zero branch.
        return IsNullNode.create(arrayValue);
    }

    @Override
    ValueNode makeTrueValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode) {
        // The constant is not added here; the parent adds it when it adds the phi with its inputs.
        return ConstantNode.forInt(0);
    }

    @Override
    ValueNode makeFalseValuePath(LoweringTool tool, FixedWithNextNode beginNode, FixedNode endNode) {
        // The pi narrows the value to non-null and is anchored at the false branch's begin, so the
        // narrowed stamp holds only after the null check has failed.
        PiNode nonNullArg =
            new PiNode(arrayValue, StampFactory.objectNonNull(), beginNode.asNode());
        ArrayLengthNode arrayLength =
            graph().addOrUniqueWithInputs(new ArrayLengthNode(nonNullArg));
        // The length read is a fixed node and is placed right after the false branch's begin,
        // before its end.
        graph().addAfterFixed(beginNode, arrayLength);
        return arrayLength;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Reports the array-length location, the memory this node reads through its length load.
        return NamedLocationIdentity.ARRAY_LENGTH_LOCATION;
    }

}
