/*
 * A profiling node for an int value taken from a fixed key array. Its profile holds one counter
 * per key, and the counter used is the one at the value's position among the keys.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class ArrayProfileNode extends ProfilingNode<Integer> {
    private static final NodeClass<ArrayProfileNode> TYPE = NodeClass.create(ArrayProfileNode.class);

    private final int[] values;
    private final int[] keys;
    private final int index;

    public ArrayProfileNode(int value, int[] keys, int[] values, byte flags) {
        super(TYPE, value, flags);
        this.keys = keys;
        this.values = values;
        // The value's position among the keys, or -1 if it is absent. For keys [3, 8, 10] and
        // value 8 it is 1.
        this.index = indexOf(keys, value);
    }

    @Override
    public Pair<Integer, Integer> computeLocation() {
        // Allocates keys.length counters and interns the key and value arrays as the code
        // positions.
        return lookupProfile(builder -> (start, offset) -> builder.internArrays(start, offset, keys, values), keys.length, index);
    }

    public int getValue() {
        return value;
    }

    private static int indexOf(int[] array, long key) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }
}
