// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AndNode;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

/** The entry points of path profiles; the obfuscated name is the compiler's. */
public class f<T> {
    /** Guards the maps of counter keys. */
    public static final Object vy = new Object();

    /** Options of the counter slots. */
    public static class a {
        public static final OptionKey<Integer> SlotCount = new OptionKey<>(1);

        public static int t(OptionValues values) {
            return SlotCount.getValue(values);
        }
    }

    private final StringBuilder report = new StringBuilder();

    public f<T> fp() {
        return this;
    }

    /** The report of the entry points collected so far. */
    public String fu() {
        return report.toString();
    }

    /** The slot of the counters that a thread uses, computed from the base value. */
    public static ValueNode a(StructuredGraph graph, ValueNode base, int slotCount) {
        return graph.addOrUniqueWithInputs(AndNode.create(base, ConstantNode.forLong(slotCount - 1), NodeView.DEFAULT));
    }
}
