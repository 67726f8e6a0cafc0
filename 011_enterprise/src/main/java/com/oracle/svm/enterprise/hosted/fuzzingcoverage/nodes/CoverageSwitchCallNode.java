/*
 * Captures the switched value and chosen case keys of an IntegerSwitchNode when built. It later
 * lowers to a foreign call from FuzzingInstrumentation.createSwitchCall, which receives that value
 * and key list. The switch node itself is read only in the constructor.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.extended.IntegerSwitchNode;
import jdk.vm.ci.meta.JavaConstant;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentation;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", //
        size = NodeSize.SIZE_IGNORED)
public class CoverageSwitchCallNode extends CoverageForeignCallNode {
    private static final NodeClass<CoverageSwitchCallNode> TYPE = NodeClass.create(CoverageSwitchCallNode.class);

    @Input ValueNode value;

    /**
     * Filled only by the constructor, in key order. For keys 1, 2 and 3 where key 2 leads to the
     * default successor, it holds 1 and 3. It is empty if every key leads to the default.
     */
    private final List<JavaConstant> caseKeys = new ArrayList<>();

    public CoverageSwitchCallNode(IntegerSwitchNode node) {
        super(TYPE);
        this.value = node.value();
        // Only keys that lead somewhere other than the default successor are tracked.
        for (int i = 0; i < node.keyCount(); i++) {
            if (node.keySuccessor(i) != node.defaultSuccessor()) {
                caseKeys.add(node.keyAt(i));
            }
        }
    }

    @Override
    protected ForeignCallNode buildForeignCall() {
        // The same list instance that the constructor filled is passed on.
        return FuzzingInstrumentation.createSwitchCall(graph(), value, caseKeys);
    }
}
