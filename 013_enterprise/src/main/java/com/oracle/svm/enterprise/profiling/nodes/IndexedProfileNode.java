/*
 * A profiling node for a value drawn from a fixed set of int keys. It stores where its position
 * sits in keys. At lowering it asks the metadata builder for positions built from keys and values,
 * sized for keys.length entries.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class IndexedProfileNode extends ProfileNode<Integer> {

    private static final NodeClass<IndexedProfileNode> TYPE = NodeClass.create(IndexedProfileNode.class);

    private final int[] values;
    private final int[] keys;
    private final int index;

    public IndexedProfileNode(int position, int[] keys, int[] values, byte flags) {
        super(TYPE, position, flags);
        this.keys = keys;
        this.values = values;
        this.index = indexOf(keys, position);
    }

    @Override
    public Pair<Integer, Integer> computeRange() {
        return resolvePosition(builder -> (line, bci) -> builder.buildArrays(line, bci, keys, values), keys.length, index);
    }

    public int getPosition() {
        return position;
    }

    /**
     * A linear scan that returns the first match, so keys {4, 9, 9} with position 9 give 1, and a
     * position not in keys gives -1.
     */
    private static int indexOf(int[] array, long item) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == item) {
                return i;
            }
        }
        return -1;
    }
}
