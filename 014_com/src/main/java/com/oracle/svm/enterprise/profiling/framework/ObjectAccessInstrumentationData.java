/*
 * Records the order in which counter slots are first reached, using a per-thread counter, and
 * keeps a mergeable profile of context-augmented heap paths. Instrumented code calls
 * updateImageHeapAccessIndex, which reads a two-byte slot from the storage and stamps it with the
 * next counter value only while the slot is still zero. resetRuntimeState puts that counter back
 * to zero. Separately, ObjectAccessProfilingData holds a tree of path nodes plus the accessed node
 * IDs. Its merge first unifies the trees, then remaps the incoming accessed IDs through the
 * resulting ID mapping.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.guest.staging.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.guest.staging.core.threadlocal.FastThreadLocalShort;
import com.oracle.svm.shared.AlwaysInline;
import com.oracle.svm.shared.Uninterruptible;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.util.EconomicHashMap;
import jdk.vm.ci.meta.JavaKind;

public class ObjectAccessInstrumentationData {
    /**
     * Each access index is a short, so a slot's byte offset is alignment times 2; alignment 3
     * gives offset 6.
     */
    private static final int IMAGE_HEAP_OBJECT_ACCESS_INDEX_BYTE_COUNT = JavaKind.Short.getByteCount();

    private static final String INSTRUMENTATION_CODE_PERFORMANCE_MESSAGE = "Instrumentation code performance";

    /**
     * The 63 given to setMaxOffset is the same bound that resetRuntimeState and
     * nextObjectAccessIndex test the counter's address against.
     */
    private static final FastThreadLocalShort CURRENT_ACCESS_INDEX = FastThreadLocalFactory.createShort("objectAccessProfiling.currentAccessIndex")
                    .setMaxOffset(63);

    private final ObjectAccessProfilingData objectAccessProfilingData;
    /**
     * Holds the access index slots, addressed by counter ID and byte offset.
     */
    private final InstrumentationData.Storage storage;

    public ObjectAccessInstrumentationData(InstrumentationData.Storage storageRef) {
        this.storage = storageRef;
        this.objectAccessProfilingData = new ObjectAccessProfilingData();
    }

    public ObjectAccessProfilingData objectAccessProfilingData() {
        return objectAccessProfilingData;
    }

    /**
     * Returns the list object held by the profiling data itself, so later merges are visible
     * through it.
     */
    public List<ProfilingImageHeapReason> contextAugmentedHeapPaths() {
        return objectAccessProfilingData.contextAugmentedHeapPaths();
    }

    public List<Long> accessedContextAugmentedHeapPathIDs() {
        return objectAccessProfilingData.accessedContextAugmentedHeapPathIDs();
    }

    public void mergeObjectAccessProfilingData(ObjectAccessProfilingData additionalHeapData) {
        objectAccessProfilingData.merge(additionalHeapData);
    }

    /**
     * Zeroes the current thread's counter, so the next stamped slot gets index 1; at an address of
     * 63 or below nothing is written, matching nextObjectAccessIndex, which never touches memory
     * there.
     */
    public void resetRuntimeState() {
        var currentAccessIndexPtr = CURRENT_ACCESS_INDEX.getAddress();
        if (currentAccessIndexPtr.rawValue() > 63L) {
            currentAccessIndexPtr.writeShort(0, (short) 0, InstrumentationData.PROFILING_LOCATION);
        }
    }

    /**
     * Reads the slot of counterID at byte offset alignment * 2; zero means the slot has not been
     * stamped yet.
     */
    public short readImageHeapAccessIndex(int counterID, int alignment) {
        return storage.readNonStripedShort(counterID, alignment * IMAGE_HEAP_OBJECT_ACCESS_INDEX_BYTE_COUNT);
    }

    @AlwaysInline(INSTRUMENTATION_CODE_PERFORMANCE_MESSAGE)
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void updateImageHeapAccessIndex(int counterID, int alignment) {
        // Only a zero slot is stamped, so a slot keeps the index from its first stamping and later
        // calls leave it alone; the 0.25 hint tells the compiler the zero case is the rarer one.
        if (GraalDirectives.injectBranchProbability(0.25, readImageHeapAccessIndex(counterID, alignment) == 0)) {
            short accessIndex = nextObjectAccessIndex();
            writeImageHeapAccessIndex(counterID, alignment, accessIndex);
        }
    }

    /**
     * Increments the current thread's counter and returns the new value, so after a reset the
     * calls return 1, 2, 3 and so on.
     */
    @AlwaysInline(INSTRUMENTATION_CODE_PERFORMANCE_MESSAGE)
    private static short nextObjectAccessIndex() {
        var currentAccessIndexPtr = CURRENT_ACCESS_INDEX.getAddress();
        if (currentAccessIndexPtr.rawValue() <= 63L) {
            // Addresses up to 63 are not used for the counter; the first index is returned instead.
            return 1;
        }
        // The sum is cast back to short, so past 32767 it wraps to -32768.
        short accessIndex = (short) (currentAccessIndexPtr.readShort(0, InstrumentationData.PROFILING_LOCATION) + 1);
        currentAccessIndexPtr.writeShort(0, accessIndex, InstrumentationData.PROFILING_LOCATION);
        return accessIndex;
    }

    /**
     * Uses the same offset formula as readImageHeapAccessIndex, so both address one slot.
     */
    @AlwaysInline(INSTRUMENTATION_CODE_PERFORMANCE_MESSAGE)
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private void writeImageHeapAccessIndex(int counterID, int alignment, short newValue) {
        storage.sideEffectFreeWriteNonStripedShort(counterID, alignment * IMAGE_HEAP_OBJECT_ACCESS_INDEX_BYTE_COUNT, newValue);
    }

    /**
     * A list of nodes forming a tree through parent IDs, where the merge code treats a node's list
     * position as its ID, plus the IDs that were accessed.
     */
    public static final class ObjectAccessProfilingData {
        private final List<ProfilingImageHeapReason> contextAugmentedHeapPaths;
        private final List<Long> accessedContextAugmentedHeapPathIDs;

        private ObjectAccessProfilingData() {
            this(new ArrayList<>(), new ArrayList<>());
        }

        /**
         * Keeps the lists as given, without copying; they must be mutable because merge appends to
         * both.
         */
        ObjectAccessProfilingData(List<ProfilingImageHeapReason> contextAugmentedHeapPaths, List<Long> accessedContextAugmentedHeapPathIDs) {
            this.contextAugmentedHeapPaths = contextAugmentedHeapPaths;
            this.accessedContextAugmentedHeapPathIDs = accessedContextAugmentedHeapPathIDs;
        }

        public List<ProfilingImageHeapReason> contextAugmentedHeapPaths() {
            return contextAugmentedHeapPaths;
        }

        public List<Long> accessedContextAugmentedHeapPathIDs() {
            return accessedContextAugmentedHeapPathIDs;
        }

        /**
         * The tree merge must run first, because it yields the mapping from the other profile's
         * node IDs to IDs in this tree that mergeProfiles then applies.
         */
        public void merge(ObjectAccessProfilingData additionalHeapData) {
            EconomicHashMap<Integer, Integer> profilesMapping = mergeCAHPs(additionalHeapData.contextAugmentedHeapPaths);
            mergeProfiles(additionalHeapData.accessedContextAugmentedHeapPathIDs, profilesMapping);
        }

        private EconomicHashMap<Integer, Integer> mergeCAHPs(List<ProfilingImageHeapReason> additionalCAHPs) {
            // An empty mapping acts as the identity, since later lookups fall back to the original
            // ID.
            if (additionalCAHPs == null || additionalCAHPs.isEmpty()) {
                return new EconomicHashMap<>();
            }

            // With no nodes here, the other tree is adopted whole and its IDs stay valid, so no
            // mapping is needed.
            if (contextAugmentedHeapPaths.isEmpty()) {
                contextAugmentedHeapPaths.addAll(additionalCAHPs);
                return new EconomicHashMap<>();
            }

            // Indexes existing nodes by parent and value, so an incoming child with the same
            // parent and value is found instead of duplicated.
            EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> parentValueIndex = buildParentValueIndex(contextAugmentedHeapPaths);

            EconomicHashMap<Integer, Integer> mapping = new EconomicHashMap<>();
            mergeAdditionalIntoContext(additionalCAHPs, parentValueIndex, mapping);
            return mapping;
        }

        /**
         * Key 0 is seeded so the root always has a child map, and every node gets an entry for its
         * own children even if it has none; if two nodes share parent and value, the later one
         * wins in the index.
         */
        private static EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> buildParentValueIndex(List<ProfilingImageHeapReason> cahps) {
            EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> parentValueIndex = new EconomicHashMap<>();
            parentValueIndex.put(0, new EconomicHashMap<>());
            for (ProfilingImageHeapReason node : cahps) {
                int id = node.id();
                int parentId = node.parentId();
                String value = node.value();
                parentValueIndex.computeIfAbsent(parentId, (Integer integer1) -> new EconomicHashMap<>()).put(value, node);
                parentValueIndex.putIfAbsent(id, new EconomicHashMap<>()); // ensure children map exists
            }
            return parentValueIndex;
        }

        private void mergeAdditionalIntoContext(List<ProfilingImageHeapReason> additionalCAHPs,
                        EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> parentValueIndex,
                        EconomicHashMap<Integer, Integer> mapping) {
            // Starts at position 1, so position 0 is never merged and parent ID 0, absent from the
            // mapping, stays 0 and is shared by both trees; a parent must come earlier in the list
            // than its children for their parent ID to be remapped.
            for (int id = 1; id < additionalCAHPs.size(); id++) {
                ProfilingImageHeapReason node = additionalCAHPs.get(id);
                mergeOneAdditionalNode(id, node, parentValueIndex, mapping);
            }
        }

        private void mergeOneAdditionalNode(int additionalId, ProfilingImageHeapReason node,
                        EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> parentValueIndex,
                        EconomicHashMap<Integer, Integer> mapping) {
            String value = node.value();
            int originalParentId = node.parentId();
            // Example: this tree holds root, A(1, parent 0, "x") and D(2, parent 0, "z"); the
            // other holds root, B(parent 0, "y") and C(parent 1, "w"); B finds no "y" under 0 and
            // becomes node 3 (1 to 3), then C's parent maps to 3, it finds no "w" there and
            // becomes node 4 (2 to 4).
            int mergedParentId = mapping.getOrDefault(originalParentId, originalParentId);

            // computeIfAbsent also guarantees the parent's entry exists for appendNewNode.
            ProfilingImageHeapReason existing = parentValueIndex.computeIfAbsent(mergedParentId, (Integer ignored) -> new EconomicHashMap<>()).get(value);

            // A matching child under the same merged parent is reused, so equal paths collapse
            // into one node and only the ID is mapped.
            if (existing != null) {
                mapping.put(additionalId, existing.id());
                return;
            }

            int newId = appendNewNode(node, mergedParentId, parentValueIndex);
            mapping.put(additionalId, newId);
        }

        private int appendNewNode(ProfilingImageHeapReason node,
                        int mergedParentId,
                        EconomicHashMap<Integer, EconomicHashMap<String, ProfilingImageHeapReason>> parentValueIndex) {
            // New IDs continue from the list size, keeping ID equal to position; type ID and value
            // are copied, but the parent is the merged one.
            int newId = contextAugmentedHeapPaths.size();
            ProfilingImageHeapReason mergedNode = new ProfilingImageHeapReason(newId, node.typeId(), mergedParentId, node.value(), null);
            contextAugmentedHeapPaths.add(mergedNode);
            String value = node.value();
            // This get cannot return null because mergeOneAdditionalNode created the entry just
            // before; registering the node and its empty child map lets later children and
            // duplicates in the same merge find it.
            parentValueIndex.get(mergedParentId).put(value, mergedNode);
            parentValueIndex.put(newId, new EconomicHashMap<>());
            return newId;
        }

        /**
         * Each incoming ID is narrowed to int, remapped if the tree merge moved it, and appended
         * only if not yet present; existing [3], incoming [1, 2, 1] and mapping {1 to 3, 2 to 4}
         * give [3, 4].
         */
        private void mergeProfiles(List<Long> additionalAccessedContextAugmentedHeapPathIDs, EconomicHashMap<Integer, Integer> profilesMapping) {
            if (additionalAccessedContextAugmentedHeapPathIDs == null || additionalAccessedContextAugmentedHeapPathIDs.isEmpty()) {
                return;
            }
            // Seeded with the existing IDs, so duplicates against both old and incoming entries
            // are dropped while order is kept.
            Set<Long> seenProfiledIds = new HashSet<>(accessedContextAugmentedHeapPathIDs);
            for (Long additionalProfiledId : additionalAccessedContextAugmentedHeapPathIDs) {
                Integer additionalProfiledIdInteger = additionalProfiledId.intValue();
                Integer profiledId = profilesMapping.getOrDefault(additionalProfiledIdInteger, additionalProfiledIdInteger);
                Long profiledIdLong = profiledId.longValue();
                if (seenProfiledIds.add(profiledIdLong)) {
                    accessedContextAugmentedHeapPathIDs.add(profiledIdLong);
                }
            }
        }
    }
}
