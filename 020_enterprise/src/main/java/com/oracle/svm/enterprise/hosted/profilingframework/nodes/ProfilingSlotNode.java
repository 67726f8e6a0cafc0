package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.StructuredGraph;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Node that selects one slot out of a set of keyed slots at a profiled program point.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingSlotNode extends EntryProbeNode {

    public static final NodeClass<ProfilingSlotNode> TYPE = NodeClass.create(ProfilingSlotNode.class);
    private final int[] values;
    /**
     * The available slot keys.
     */
    private final int[] keys;
    /**
     * Index into {@link #keys} of the requested key.
     */
    private final int position;
    private final boolean flagged;

    /**
     * Returns null if the position key does not exist in the available keys.
     */
    public static ProfilingSlotNode create(StructuredGraph graph, int[] values, int[] keys, int position, boolean flagged) {
        // A missing key yields null before the node is built or added to the graph, so callers
        // must handle null.
        if (indexOf(keys, position) == -1) {
            return null;
        }
        ProfilingSlotNode node = new ProfilingSlotNode(values, keys, position, flagged);

        return graph.add(node);
    }

    protected ProfilingSlotNode(int[] values, int[] keys, int position, boolean flagged) {
        super(TYPE, StampFactory.forVoid());
        this.values = values;
        this.keys = keys;
        // The position argument is a key, not an index; it is translated to its index in keys,
        // e.g. keys {4, 7, 9} and key 7 give position 1.
        this.position = indexOf(keys, position);
        this.flagged = flagged;
        // Only holds when built through create or by a subclass that checks the key first; the
        // constructor itself never rejects a missing key.
        assert this.position != -1;
    }

    /**
     * Returns the first match, so duplicate keys resolve to the lowest index; an empty keys array
     * always yields -1.
     */
    private static int indexOf(int[] keys, int key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The arrays are returned as stored, so changes made by callers are visible to this node.
     */
    public int[] getKeys() {
        return keys;
    }

    public int[] getValues() {
        return values;
    }

    public boolean isFlagged() {
        return flagged;
    }

}
