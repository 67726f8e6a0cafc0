/*
 * Defines the counter node that counts how often one key of a multi-way branch is taken. Every key
 * shares one block of keys.length counters under a call tree node. This node's slot is the block
 * start plus the position of its own key in keys.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@NodeInfo
@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfileIndexNode extends ProfileCounterNode<Integer> {

    private static final NodeClass<ProfileIndexNode> TYPE = NodeClass.create(ProfileIndexNode.class);

    private final int[] sites;
    private final int[] keys;
    private final int keyIndex;

    public ProfileIndexNode(int idx, int[] keys, int[] sites, byte profileKind) {
        super(TYPE, idx, profileKind);
        this.keys = keys;
        this.sites = sites;
        // This is the position of idx in keys, or -1 when idx is not among them.
        this.keyIndex = indexOf(keys, idx);
    }

    @Override
    public int computeSlot() {
        MetadataBuilder builder = ProfilingInstrumentationProfile.metadataBuilder();
        ProfilingData data = ProfilingInstrumentationProfile.instance().data();
        // The position key is built from keys and sites, so every node of the same switch maps to
        // the same call tree node. Example: keys {10, 20, 30}, idx 20 gives keyIndex 1, and a call
        // tree node at index 40 gives slot 41.
        return builder.callTreeNode(ProfileNodeFactory.keyForPosition(this.getNodeSourcePosition(), (l, m) -> builder.switchPositionKey(l, m, keys, sites)),
                        profileKind, data.allocate(keys.length))
                .map(ctn -> ctn.index() + keyIndex)
                .orElse(UNKNOWN_SLOT);
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search returning the first match. The int elements are widened to long for the
     * comparison.
     */
    private static int indexOf(int[] a, long key) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == key) {
                return i;
            }
        }
        return -1;
    }
}
