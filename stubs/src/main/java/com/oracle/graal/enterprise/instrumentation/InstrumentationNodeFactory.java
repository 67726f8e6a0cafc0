// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.instrumentation;

import org.graalvm.collections.Pair;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PointKind;

import jdk.graal.compiler.core.common.spi.ForeignCallsProvider;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Makes the profiling points of instrumented code in its support, keyed by the context of a
 * position, and the nodes that reach their counters.
 */
public abstract class InstrumentationNodeFactory {
    protected final InstrumentationSupport support;

    protected InstrumentationNodeFactory(InstrumentationSupport support) {
        this.support = support;
    }

    /** The address of the counters with these indices. */
    public abstract FloatingNode createCounterAddress(int[] ids);

    /** A call that profiles the argument at the counters starting at the constant. */
    public abstract ForeignCallNode createIndexedForeignCall(StructuredGraph graph, ValueNode argument, int constant, ForeignCallsProvider foreignCalls);

    public abstract ForeignCallNode createForeignCall(StructuredGraph graph, ValueNode argument, ForeignCallsProvider foreignCalls);

    /** The entries of a context written by the support. */
    public static String[] splitContextEntries(String context) {
        return context.isEmpty() ? new String[0] : context.split(";");
    }

    /** The method id and bci of one entry. */
    public static Pair<Integer, Integer> parseContextEntry(String entry) {
        int colon = entry.indexOf(':');
        return Pair.create(Integer.parseInt(entry.substring(0, colon)), Integer.parseInt(entry.substring(colon + 1)));
    }
}
