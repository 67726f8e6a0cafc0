/*
 * Defines a fixed, void-typed node that marks a String equality comparison between two values so
 * it can be recorded for coverage tracking. It carries no lowering logic of its own; the
 * Instrumentation singleton decides what it becomes. Its memory interfaces declare that it may
 * read any location but overwrites only the profiling location, so scheduling keeps it ordered
 * against other memory operations on both counts.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Other nodes may use this node as a memory input, and its cost is left out of cycle and size
 * estimates.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(//
    allowedUsageTypes = InputType.Memory,//
    cycles = NodeCycles.CYCLES_IGNORED,//
    cyclesRationale = "Ignore the cost of the coverage-tracking instrumentation",//
    size = NodeSize.SIZE_IGNORED)
public class StringEqualsInstrumentationNode extends FixedWithNextNode implements Lowerable, InstrumentationNode, MemoryAccess, SingleMemoryKill {

    public static final NodeClass<StringEqualsInstrumentationNode> TYPE = NodeClass.create(StringEqualsInstrumentationNode.class);

    @Node.Input
    private ValueNode thisString;
    @Node.Input
    private ValueNode otherString;

    /**
     * Memory input kept through the MemoryAccess accessors; it is optional, so it may stay null
     * until one is assigned.
     */
    @Node.OptionalInput(InputType.Memory)
    protected MemoryKill lastLocationAccess;

    public StringEqualsInstrumentationNode(ValueNode thisString, ValueNode otherString, Stamp stamp) {
        super(TYPE, stamp);
        this.thisString = thisString;
        this.otherString = otherString;
    }

    /**
     * Convenience constructor with a void stamp, since the node produces no value.
     */
    public StringEqualsInstrumentationNode(ValueNode thisString, ValueNode otherString) {
        this(thisString, otherString, StampFactory.forVoid());
    }

    @Override
    public void lower(LoweringTool tool) {
        Instrumentation.singleton().lower(this, tool);
    }

    public ValueNode thisString() {
        return this.thisString;
    }

    public ValueNode otherString() {
        return this.otherString;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return LocationIdentity.ANY_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // Moves the usage edge from the old memory input to the new one before the field changes,
        // keeping the graph's usage lists consistent with this input.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }
}
