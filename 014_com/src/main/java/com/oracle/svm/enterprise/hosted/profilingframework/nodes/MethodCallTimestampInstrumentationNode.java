/*
 * Declares a hosted-only graph node with no inputs and a void stamp, and gives it the memory
 * effects of a method-call timestamp probe. Its base behaviour comes from
 * CounterInstrumentationNode. It reads every memory location but writes only the profiling
 * location.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class MethodCallTimestampInstrumentationNode extends CounterInstrumentationNode {

    /**
     * Node class descriptor that the graph framework needs to create and walk instances of this
     * node type.
     */
    public static final NodeClass<MethodCallTimestampInstrumentationNode> TYPE = NodeClass.create(MethodCallTimestampInstrumentationNode.class);

    public MethodCallTimestampInstrumentationNode() {
        super(TYPE, StampFactory.forVoid());
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Reporting ANY_LOCATION as the read location makes the node depend on every earlier
        // memory write, so it stays ordered after all of them.
        return LocationIdentity.ANY_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // Only the profiling location is reported as overwritten, so ordinary program reads and
        // writes are not forced to stay ordered with this node.
        return InstrumentationData.PROFILING_LOCATION;
    }
}
