/*
 * Traces the selector of an integer switch together with the keys that lead to a non-default
 * branch. The constructor reads the switch once: it keeps the selector as a graph input and copies
 * the matching keys into a plain list. At lowering, both are passed to
 * FuzzingInstrumentationData.traceSwitchForeignCall.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.fuzzing.FuzzingInstrumentationData;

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

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", size = NodeSize.SIZE_IGNORED)
public class FuzzingTraceIntegerSwitchNode extends FuzzingTraceCallNode {

    private static final NodeClass<FuzzingTraceIntegerSwitchNode> TYPE = NodeClass.create(FuzzingTraceIntegerSwitchNode.class);

    @Input ValueNode condValue;
    /**
     * Not a graph input: these constants are captured at construction and do not track later
     * changes to the switch.
     */
    private final List<JavaConstant> caseValues;

    public FuzzingTraceIntegerSwitchNode(IntegerSwitchNode switchNode) {
        super(TYPE);
        caseValues = new ArrayList<>();
        condValue = switchNode.value();
        int numKeys = switchNode.keyCount();
        for (int i = 0; i < numKeys; i++) {
            // Keys whose successor is the default branch are skipped. For keys 1, 2 and 3, where 3
            // goes to the default, the list becomes [1, 2]. If every key goes to the default, the
            // list is empty.
            if (switchNode.keySuccessor(i) != switchNode.defaultSuccessor()) {
                caseValues.add(switchNode.keyAt(i));
            }
        }
    }

    @Override
    protected ForeignCallNode getTracingForeignCallNode() {
        return FuzzingInstrumentationData.traceSwitchForeignCall(graph(), condValue, caseValues);
    }

}
