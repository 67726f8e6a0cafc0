package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.ConditionalProfilingPoint;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.hotcompile.AOTInlinerOptions;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

public class PgoProfileAggregator {

    /* Tracks the total number of exact, missed and partial node lookups by the profile aggregator. */
    public AtomicLong exactLookups = new AtomicLong(0);
    public AtomicLong missedLookups = new AtomicLong(0);
    public AtomicLong partialLookups = new AtomicLong(0);

    /**
     * All entry counts are stored here before full traversal context information is lost in the profile tree.
     */
    private Map<List<MethodKey>, Long> entryCounts = new HashMap<>();

    /**
     * All branch profiles are stored here before full traversal context information is lost in the profile tree.
     */
    private Map<List<MethodKey>, List<long[]>> branchProfiles = new HashMap<>();

    /**
     * All type profiles are stored here before the full traversal context information is lost in the profile tree.
     */
    private Map<List<MethodKey>, List<Map<AnalysisType, Long>>> typeProfiles = new HashMap<>();

    /**
     * Sum of all recorded entry counters.
     */
    private long totalEntryCount;

    /**
     * Sum of all recorded branch counters.
     */
    private long totalBranchCount;

    /**
     * The profile tree. Every tree node represents a method. Method nodes are differentiated based on their parent node, so each path
     * from tree root to a leaf represents a unique method traversal. This tree is used to aggregate all the traversal entries and their
     * branching and type profiles.
     */
    private final Map<MethodKey, ProfileNode> rootNodes;

    private final Map<AnalysisType, Long> monitorCounts;

    /*
     * A helper comparator for comparing two MethodKey lists. Two MethodKey lists match if all MethodKeys at matching indices
     * are equal. A list is larger than the other if it has more elements. Otherwise, the MethodKeys are compared based on
     * their method id and then on their index property.
     */
    public static final Comparator<List<MethodKey>> contextComparator = new Comparator<List<MethodKey>>() {
        @Override
        public int compare(List<MethodKey> o1, List<MethodKey> o2) {
            if (o1.size() != o2.size()) {
                // Subtraction cannot overflow here because list sizes are non-negative ints.
                // Shorter contexts therefore sort before longer ones, whatever their keys are.
                return o1.size() - o2.size();
            }

            for (int i = 0; i < o1.size(); i++) {
                MethodKey key1 = o1.get(i);
                MethodKey key2 = o2.get(i);

                // Methods are ordered by id first and index second. Two lists compare as equal
                // only when every position matches on both, so a TreeMap built with this
                // comparator keeps one entry per distinct path.
                int methodCmp = Integer.compare(key1.getMethod().getId(), key2.getMethod().getId());
                if (methodCmp != 0) {
                    return methodCmp;
                }

                int indexCmp = Integer.compare(key1.getIndex(), key2.getIndex());
                if (indexCmp != 0) {
                    return indexCmp;
                }
            }

            return 0;
        }
    };

    @Platforms(Platform.HOSTED_ONLY.class)
    public PgoProfileAggregator(Map<List<MethodKey>, List<long[]>> entryProfiles,
                                Map<List<MethodKey>, List<long[]>> branchProfiles,
                                Map<List<MethodKey>, List<Map<AnalysisType, Long>>> typeProfiles,
                                Map<AnalysisType, List<Long>> monitorCounts) {
        this.rootNodes = new HashMap<>();
        this.monitorCounts = new HashMap<>();

        entryProfiles.forEach(this::addEntryProfile);
        branchProfiles.forEach(this::addBranchProfile);
        typeProfiles.forEach(this::addTypeProfile);
        monitorCounts.forEach(this::addMonitorCount);
    }

    @Fold
    public static PgoProfileAggregator instance() {
        return ImageSingletons.lookup(PgoProfileAggregator.class);
    }

    /**
     * Iterates through the path elements to create the profile tree. At every level of the tree, the existing children
     * are first checked for a matching MethodKey. If no match is found, new node is created. This is repeated until the
     * entire path is traversed. In the end, the last node representing the last method in path is returned.
     * <p>
     * Every node represents a MethodKey, which is a method in combination with an index. Node's children are ordered
     * as they were created. When traversing the full path for every record insertion, if a node's children include
     * a node matching the next node in path, the matching child is used as the new parent. If no matching child is
     * found, a new node is created and used as a parent for the next childless nodes. This way we maintain a single
     * ordered list of children per node.
     *
     * @param methodKeyPath path to the profile entry
     * @return node representing the last method in path
     */
    private ProfileNode getOrCreateNode(List<MethodKey> methodKeyPath) {
        // The path must hold at least one MethodKey, because an empty list fails here. The root is
        // keyed by the full MethodKey, index included, so one method reached under two root
        // indices makes two separate trees.
        MethodKey rootKey = methodKeyPath.get(0);
        ProfileNode rootNode = rootNodes.get(rootKey);
        if (rootNode == null) {
            // Create a new root node for the first MethodKey.
            rootNode = new ProfileNode(rootKey.getMethod(), rootKey.getIndex(), null);
            rootNodes.put(rootKey, rootNode);
        }
        // Every key after the root is matched against children by method and index, so the
        // returned node is unique to this exact path.
        return findOrCreateChild(methodKeyPath.subList(1, methodKeyPath.size()), rootNode);
    }

    private ProfileNode findOrCreateChild(List<MethodKey> path, ProfileNode parent) {
        // We've reached the end of the path. Return this node.
        if (path.size() == 0) {
            return parent;
        }

        MethodKey childKey = path.get(0);
        ProfileNode child = parent.findChild(childKey.getMethod(), childKey.getIndex());
        // No child found. Create a new one.
        if (child == null) {
            // The constructor appends the new node to the parent's children, so no separate
            // insertion is needed. A later lookup of the same method and index finds this node and
            // does not create a duplicate.
            child = new ProfileNode(childKey.getMethod(), childKey.getIndex(), parent);
        }

        // Search the next node in the path from this child. The child becomes the new parent node for the next recursive step.
        return findOrCreateChild(path.subList(1, path.size()), child);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private void addEntryProfile(List<MethodKey> methodKeyPath, List<long[]> entryProfiles) {
        long count = 0;
        for (long[] entry : entryProfiles) {
            // Only element 0 of each entry array is read as the entry counter. A negative value
            // aborts the whole build, and no partial count is added to the tree.
            if (entry[0] < 0) {
                throw UserError.abort("PGO counter with a negative value %d found in %s. This means the profiling file used for PGO has been corrupt.", entry[0], methodKeyPath);
            }
            count += entry[0];
        }
        // The same count goes into the tree node, into the optional flat map and into the running
        // total, so these three stay consistent for each path.
        getOrCreateNode(methodKeyPath).addEntryCount(count);
        storeEntryCount(methodKeyPath, count);
        totalEntryCount += count;
    }

    private void storeEntryCount(List<MethodKey> methodKeyPath, long count) {
        if (AOTInlinerOptions.AOTInliner.getValue()) {
            entryCounts.put(methodKeyPath, count);
        }
    }

    private void addBranchProfile(List<MethodKey> methodKeyPath, List<long[]> branchProfiles) {
        // An empty list would make mergeBranchCounts fail on get(0). Returning early leaves the
        // node without a branch flag.
        if (branchProfiles.size() == 0) {
            return;
        }

        Optional<long[]> mergedBranchProfiles = mergeBranchCounts(methodKeyPath, branchProfiles);
        if (!mergedBranchProfiles.isPresent()) {
            return;
        }

        getOrCreateNode(methodKeyPath).addBranchCounts(mergedBranchProfiles.get());
        storeBranchProfile(methodKeyPath, branchProfiles);
        // Only the counter slots are summed into the total, not the whole record array.
        totalBranchCount += Arrays.stream(ConditionalProfilingPoint.counts(mergedBranchProfiles.get())).sum();
    }

    private void storeBranchProfile(List<MethodKey> methodKeyPath, List<long[]> branchProfile) {
        if (AOTInlinerOptions.AOTInliner.getValue() || PGOFeature.PgoProfileOptions.VerifyPGOProfiles.getValue()) {
            branchProfiles.put(methodKeyPath, branchProfile);
        }
    }

    public Optional<long[]> mergeBranchCounts(List<MethodKey> methodKeyPath, List<long[]> branchProfiles) {
        // The first context fixes the record layout. Every other context must filter to the same
        // length, which is checked only by the assert.
        long[] firstEntry = ConditionalProfilingPoint.filterNegativeBranches(branchProfiles.get(0));
        int writeIdx = firstEntry.length;
        // When every branch was filtered out, the result is empty, so no node or total is touched.
        if (writeIdx == 0) {
            return Optional.empty();
        }

        long[] mergedBranchProfiles = new long[writeIdx];
        // The merged array takes its non-counter fields from the first entry. The loop below then
        // adds counters from every entry, the first one included, so the first entry is not
        // counted twice.
        ConditionalProfilingPoint.initializeRecords(mergedBranchProfiles, firstEntry);
        for (long[] entry : branchProfiles) {
            long[] filteredEntry = ConditionalProfilingPoint.filterNegativeBranches(entry);
            assert filteredEntry.length == writeIdx : "Conditionals must have the same number of branches in every context.";
            // A negative counter in any context aborts the build before any of that context's
            // counts are summed.
            checkCounters(ConditionalProfilingPoint.counts(filteredEntry), methodKeyPath);
            ConditionalProfilingPoint.sumCounters(mergedBranchProfiles, filteredEntry);
        }
        return Optional.of(mergedBranchProfiles);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private void addTypeProfile(List<MethodKey> methodKeyPath, List<Map<AnalysisType, Long>> typeProfiles) {
        Map<AnalysisType, Long> mergedTypeProfiles = mergeTypeProfiles(methodKeyPath, typeProfiles);
        getOrCreateNode(methodKeyPath).addTypeCounts(mergedTypeProfiles);
        storeTypeProfile(methodKeyPath, typeProfiles);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private void addMonitorCount(AnalysisType type, List<Long> count) {
        // An empty list yields 0, so a type with no samples still gets an entry in the map.
        Long monitorCount = count.stream().reduce(Long::sum).orElse(0L);
        // Counts for the same type are added together, not overwritten.
        monitorCounts.compute(type, (t, value) -> value == null ? monitorCount : value + monitorCount);
    }

    private void storeTypeProfile(List<MethodKey> methodKeyPath, List<Map<AnalysisType, Long>> typeProfiles) {
        if (AOTInlinerOptions.AOTInliner.getValue() || PGOFeature.PgoProfileOptions.VerifyPGOProfiles.getValue()) {
            this.typeProfiles.put(methodKeyPath, typeProfiles);
        }
    }

    public Map<AnalysisType, Long> mergeTypeProfiles(List<MethodKey> methodKeyPath, List<Map<AnalysisType, Long>> typeProfiles) {
        // All maps are checked before any merging happens, so a corrupt context aborts without
        // producing a partial result.
        typeProfiles.forEach((map) -> checkCounters(map.values().stream().mapToLong(l -> l).toArray(), methodKeyPath));
        return typeProfiles.stream().map(Map::entrySet)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Long::sum));
    }

    private static void checkCounters(long[] counters, List<MethodKey> methodKeyPath) {
        // This counts the non-negative values. Any shortfall against the array length means at
        // least one counter is negative.
        if (Arrays.stream(counters).filter((l) -> l >= 0).count() < counters.length) {
            throw UserError.abort("Counters with negative values found in %s. This means the profiling file used for PGO has been corrupt.", methodKeyPath);
        }
    }

    /**
     * Returns the total number of a root method's entries in the profiling file.
     *
     * @param method the hosted method we want to query
     * @return the entry count
     */
    public Optional<Long> getMethodEntryCount(HostedMethod method) {
        // Only the root keyed at index 0 is consulted. Its count includes every entry recorded in
        // its subtree.
        return Optional.ofNullable(findNode(Collections.singletonList(MethodKey.of(method.getWrapped(), 0))))
                        .map(result -> result.getLeft().getEntryCount());
    }

    /**
     * Collects and returns all the method's recorded entry counts by their traversal context.
     *
     * @param method the analysis method representing the root method we want to query
     * @param rootBci initial MethodKey index to use
     * @return map of method's recorded entries
     */
    public Optional<TreeMap<List<MethodKey>, Long>> getEntryCountsByContext(AnalysisMethod method, int rootBci) {
        // The root is looked up at index 0, while rootBci only labels the first element of every
        // returned path.
        ProfileNode rootNode = rootNodes.get(MethodKey.of(method, 0));
        if (rootNode == null) {
            return Optional.empty();
        }
        return Optional.of(rootNode.collectEntryCounts(rootBci));
    }

    /**
     * Collects and returns all the method's recorded types from all callsites.
     *
     * @param method the analysis method representing the root method we want to query
     * @param bci initial bci to use
     * @return map of method's recorded types
     */
    public Optional<Map<AnalysisType, Long>> getTypeProfile(AnalysisMethod method, int bci) {
        if (AOTInlinerOptions.AOTAggregateProfiles.getValue()) {
            return findAggregatedTypeCounts(Collections.singletonList(MethodKey.of(method, bci)))
                            .filter((profile) -> profile.values().stream().mapToLong(l -> l).sum() > 0);
        } else {
            return findTypeCounts(Collections.singletonList(MethodKey.of(method, bci)))
                            .filter((profile) -> profile.values().stream().mapToLong(l -> l).sum() > 0);
        }
    }

    /**
     * Returns callsite type profile specific for the given traversal context.
     *
     * @param path traversal context
     * @return type profile
     */
    public Optional<Map<AnalysisType, Long>> getTypeProfileForPath(List<MethodKey> path) {
        if (AOTInlinerOptions.AOTAggregateProfiles.getValue()) {
            return findAggregatedTypeCounts(path).filter((profile) -> profile.values().stream().mapToLong(l -> l).sum() > 0);
        } else {
            return findTypeCounts(path).filter((profile) -> profile.values().stream().mapToLong(l -> l).sum() > 0);
        }
    }

    /**
     * Collects and returns all the method's recorded type profiles by their traversal context.
     *
     * @param method the analysis method representing the root method we want to query
     * @param bci initial bci to use
     * @return map of method's recorded types
     */
    public Optional<TreeMap<List<MethodKey>, TreeMap<AnalysisType, Long>>> getTypeCountsByContext(AnalysisMethod method, int bci) {
        // Unlike the entry lookup, the root here is looked up with the given bci.
        ProfileNode rootNode = rootNodes.get(MethodKey.of(method, bci));
        if (rootNode == null) {
            return Optional.empty();
        }
        return Optional.of(rootNode.collectTypeCounts());
    }

    /**
     * Returns the branch counters for all branches in the method specified by the traversal context. The path's last
     * element is the method itself.
     *
     * @param path Traversal path for specific branches
     * @return branch counter array
     */
    public Optional<long[]> getBranchCounts(List<MethodKey> path) {
        return Optional.ofNullable(findNode(path))
                        .map(result -> result.getLeft().getBranchCounts(false));
    }

    /**
     * This function finds the branch profile. If profiles are not aggregated, the returned branch profile will be specific
     * to the provided methodKeyPath as far as it matches the profile tree. Otherwise, the aggregated branch profile of the
     * matched node is returned.
     *
     * @param methodKeyPath stores the path that will be traversed, where the last element is the method the
     *            returned branch profile refers to.
     * @return branch profile if found
     */
    public Optional<long[]> findBranchCounts(List<MethodKey> methodKeyPath) {
        if (AOTInlinerOptions.AOTAggregateProfiles.getValue()) {
            return getBranchCounts(methodKeyPath);
        } else {
            // With aggregation off, an exact match returns the node's own records when it has
            // them. Otherwise the result is the subtree aggregate of the deepest matched node.
            return Optional.ofNullable(findNode(methodKeyPath))
                            .map(result -> result.getLeft().getBranchCounts(result.getRight()));
        }
    }

    private Optional<Map<AnalysisType, Long>> findTypeCounts(List<MethodKey> methodKeyPath) {
        return Optional.ofNullable(findNode(methodKeyPath))
                        .map(result -> result.getLeft().getTypeCounts(result.getRight()));
    }

    private Optional<Map<AnalysisType, Long>> findAggregatedTypeCounts(List<MethodKey> methodKeyPath) {
        return Optional.ofNullable(findNode(methodKeyPath))
                        .map(result -> result.getLeft().getTypeCounts(false));
    }

    /**
     * Goes down the profile tree following the search criteria described by methodKeyPath. The
     * returned node represents the last method that is crossed when traversing the profile tree
     * using the provided path criteria. The returned boolean is true if the entire path was found.
     * If the path doesn't match completely, this method will return a partial match, meaning
     * the returned node is not the last node from the original path, but rather the last node from
     * profile tree that matches the path as much as it can. Intermediate path elements are not
     * ignored and will return a partial match if no MethodKeys from the tree at the right position
     * are equal to the MethodKeys from the path.
     *
     * @param methodKeyPath path to destination node
     * @return Pair(node, matched) where node represents the last found profile tree method that
     *         corresponds to the path. If `matched == true` then the returned node is the exact
     *         method that path specified. If `matched == false`, the path left the profile tree
     *         before its last MethodKey and the node is the last one that matched, or null if
     *         not even the root was found.
     */
    private Pair<ProfileNode, Boolean> findNode(List<MethodKey> methodKeyPath) {
        int pathIdx = 0;
        // An empty path fails here, the same as in getOrCreateNode. A missing root counts as a
        // miss and yields null, which the Optional wrappers turn into an empty result.
        ProfileNode inlinedNode = rootNodes.get(methodKeyPath.get(pathIdx));
        if (inlinedNode == null) {
            missedLookups.getAndIncrement();
            return null;
        }
        ProfileNode previousNode = inlinedNode;

        pathIdx += 1;
        // previousNode trails one step behind, so when findChild returns null it still holds the
        // deepest node that matched. For path [A, B, C] where the tree has A to B but no C under
        // B, the result is (B, false).
        while (inlinedNode != null && pathIdx < methodKeyPath.size()) {
            previousNode = inlinedNode;
            MethodKey next = methodKeyPath.get(pathIdx);
            inlinedNode = inlinedNode.findChild(next.getMethod(), next.getIndex());
            ++pathIdx;
        }

        if (inlinedNode != null) {
            exactLookups.getAndIncrement();
            return Pair.create(inlinedNode, true);
        }

        // Traversal context didn't match the exact path all the way to the end. The best matching
        // knowledge about the method comes from the last node that still matched.
        partialLookups.getAndIncrement();
        // The partial result carries false. Callers that pass this flag as the exact request then
        // get the subtree aggregate of that node, not its own data.
        return Pair.create(previousNode, false);
    }

    public Map<List<MethodKey>, Long> getEntryCounts() {
        return entryCounts;
    }

    public Map<List<MethodKey>, List<long[]>> getBranchProfiles() {
        return branchProfiles;
    }

    public Map<List<MethodKey>, List<Map<AnalysisType, Long>>> getTypeProfiles() {
        return typeProfiles;
    }

    public Map<AnalysisType, Long> getMonitorCounts() {
        return monitorCounts;
    }

    public long getMonitorEnterCount(Feature.AfterAnalysisAccess access, Class<?> clazz) {
        AnalysisType aClass = ((FeatureImpl.AfterAnalysisAccessImpl) access).getMetaAccess().lookupJavaType(clazz);
        // A return of -1 means the class has no analysis type. A return of 0 means the type exists
        // but no monitor count was recorded for it.
        if (aClass == null) {
            return -1;
        }
        return monitorCounts.getOrDefault(aClass, 0L);
    }

    public void clearProfiles() {
        // After this call both getters return null, and getCombinedEntryCounts must no longer be
        // called because it iterates branchProfiles.
        branchProfiles = null;
        typeProfiles = null;
    }

    public Map<List<MethodKey>, Long> getCombinedEntryCounts() {
        // This starts from a copy, so adding branch-derived counts never alters entryCounts.
        final Map<List<MethodKey>, Long> combinedEntryCounts = new HashMap<>(entryCounts);
        branchProfiles.forEach((keys, longs) -> {
            Optional<long[]> mergedBranchProfiles = mergeBranchCounts(keys, longs);
            if (mergedBranchProfiles.isPresent()) {
                // The sum of a path's branch counters is used as an estimate of how often that
                // path was entered.
                long count = Arrays.stream(ConditionalProfilingPoint.counts(mergedBranchProfiles.get())).sum();
                List<MethodKey> combinedKeys = new ArrayList<>(keys.subList(1, keys.size()));

                // The root key is normalised to index 0 so it lines up with the root keys of entry
                // counts. For example, branch path [(m, 5), (n, 2)] with counters summing to 10
                // adds 10 under [(m, 0), (n, 2)].
                final MethodKey firstKey = MethodKey.of(keys.get(0).getMethod(), 0);
                combinedKeys.add(0, firstKey);
                // Several branch paths that differ only in the root index fold into one key and
                // their sums add up.
                if (combinedEntryCounts.containsKey(combinedKeys)) {
                    combinedEntryCounts.put(combinedKeys, Long.sum(combinedEntryCounts.get(combinedKeys), count));
                } else {
                    combinedEntryCounts.put(combinedKeys, count);
                }
            }
        });
        return combinedEntryCounts;
    }

    public long getTotalEntryCount() {
        return totalEntryCount;
    }

    public long getTotalBranchCount() {
        return totalBranchCount;
    }

    /**
     * The tree node consists of 3 pieces:
     * 1. Identifiers: A method, either inlined or an outer method, and an index within the caller method.
     *    Identifiers are used to match two nodes by effectively pairing a method with a callsite index.
     * 2. Successor list: children are used to search through the tree from the root. Every child stores
     *    pair of "next method" and "callsite index within this method" in its identifiers and can be
     *    matched with those from the caller path.
     * 3. Recorded profile: every inlined method maintains its own current recorded profile - entry count,
     *    method invocation type profiles, and branch profiles.
     */
    class ProfileNode {
        ProfileNode parent;
        ArrayList<ProfileNode> children;
        AnalysisMethod method;
        int index;
        NodeData data;

        ProfileNode(AnalysisMethod method, int index, ProfileNode parent) {
            this.method = method;
            this.index = index;
            this.parent = parent;
            this.children = new ArrayList<>();
            this.data = new NodeData();

            // The node registers itself with its parent, which is the only way children are ever
            // added.
            if (this.parent != null) {
                this.parent.children.add(this);
            }
        }

        private ProfileNode findChild(AnalysisMethod child, int index) {
            for (ProfileNode node : children) {
                // The first match wins. Uniqueness holds because findOrCreateChild creates a child
                // only when no match exists.
                if (node.method.equals(child) && node.index == index) {
                    return node;
                }
            }
            return null;
        }

        long getEntryCount() {
            return computeEntryCount();
        }

        long computeEntryCount() {
            if (isLeaf()) {
                return data.entryCount;
            } else {
                // This returns this node's own count plus every descendant's. For example, own 5
                // with children 3 and 2 gives 10.
                return data.entryCount + children.stream().mapToLong(ProfileNode::computeEntryCount).sum();
            }
        }

        /* Collects the entry counts of this node and its whole subtree, keyed by traversal path. */
        public TreeMap<List<MethodKey>, Long> collectEntryCounts(int rootBci) {
            TreeMap<List<MethodKey>, Long> map = new TreeMap<>(contextComparator);
            List<MethodKey> path = new ArrayList<>();
            path.add(MethodKey.of(method, rootBci));
            // Nodes created only as path intermediates have no entry flag and are left out of the
            // map. Their descendants are still visited.
            if (hasEntryCount()) {
                map.put(path, data.entryCount);
            }
            for (ProfileNode child : children) {
                child.collectEntryCountsInto(map, path);
            }
            return map;
        }

        /* Recursively traverse all subtree children and collect their entry counts into the provided map. */
        private void collectEntryCountsInto(Map<List<MethodKey>, Long> map, List<MethodKey> path) {
            List<MethodKey> childPath = new ArrayList<>(path);
            childPath.add(MethodKey.of(method, index));
            if (hasEntryCount()) {
                map.put(childPath, data.entryCount);
            }
            for (ProfileNode child : children) {
                child.collectEntryCountsInto(map, childPath);
            }
        }

        Map<AnalysisType, Long> getTypeCounts(boolean exactProfileRequest) {
            // The node's own map is returned only when it was recorded here and exact data is
            // asked for. Otherwise the whole subtree is merged.
            if (hasTypeCounts() && exactProfileRequest) {
                return data.typeCounts;
            } else {
                return computeTypeCounts();
            }
        }

        Map<AnalysisType, Long> computeTypeCounts() {
            if (isLeaf()) {
                // A leaf returns its stored map itself, not a copy.
                return data.typeCounts;
            } else {
                // Inner nodes merge into a fresh map, so the node's stored counts are not changed.
                HashMap<AnalysisType, Long> merged = new HashMap<>(data.typeCounts);
                for (ProfileNode child : children) {
                    mergeTypeCounts(merged, child.computeTypeCounts());
                }
                return merged;
            }
        }

        TreeMap<List<MethodKey>, TreeMap<AnalysisType, Long>> collectTypeCounts() {
            TreeMap<List<MethodKey>, TreeMap<AnalysisType, Long>> mutableTypes = new TreeMap<>(contextComparator);
            collectTypeCountsInto(mutableTypes, new ArrayList<>());
            return mutableTypes;
        }

        private void collectTypeCountsInto(TreeMap<List<MethodKey>, TreeMap<AnalysisType, Long>> map, List<MethodKey> path) {
            List<MethodKey> childPath = new ArrayList<>(path);
            childPath.add(MethodKey.of(method, index));
            if (hasTypeCounts()) {
                map.put(childPath, data.typeCounts);
            }
            for (ProfileNode child : children) {
                child.collectTypeCountsInto(map, childPath);
            }
        }

        void mergeTypeCounts(Map<AnalysisType, Long> dest, Map<AnalysisType, Long> src) {
            src.forEach((k, v) -> {
                // The existing entry is updated first and inserted only when absent. In the
                // reverse order a new value would be added twice.
                dest.computeIfPresent(k, (type, count) -> count + v);
                dest.putIfAbsent(k, v);
            });
        }

        long[] getBranchCounts(boolean exactProfileRequest) {
            if (hasBranchCounts() && exactProfileRequest) {
                return data.branchCounts;
            }

            // Start from initialized records shaped like a leaf's records and add the counters
            // of this whole subtree.
            long[] localCounts = getLeafBranchCounts();
            // A null result means the leaf reached through the first children has no branch
            // records, so no aggregate is formed even if other subtree nodes have them.
            if (localCounts == null) {
                return null;
            }
            long[] branchProfiles = new long[localCounts.length];
            // The layout is taken from that leaf, so every node in the subtree is assumed to have
            // the same record length.
            ConditionalProfilingPoint.initializeRecords(branchProfiles, localCounts);
            return accumulateBranchCounts(branchProfiles);
        }

        private long[] accumulateBranchCounts(long[] result) {
            if (hasBranchCounts()) {
                // Counters sit at offset 2 of every three-element record.
                for (int i = 2; i < data.branchCounts.length; i += 3) {
                    result[i] += data.branchCounts[i];
                }
            }
            if (isLeaf()) {
                return result;
            }
            for (ProfileNode child : children) {
                // Children add into the same result array, so the array ends up holding the sum
                // over the whole subtree.
                child.accumulateBranchCounts(result);
            }
            return result;
        }

        void addEntryCount(long entryCount) {
            setEntryFlag();
            data.entryCount += entryCount;
        }

        void addTypeCounts(Map<AnalysisType, Long> additionalRecords) {
            setTypeFlag();
            additionalRecords.forEach((type, count) -> {
                data.typeCounts.computeIfPresent(type, (k, v) -> v + count);
                data.typeCounts.putIfAbsent(type, count);
            });
        }

        void addBranchCounts(long[] additionalRecords) {
            // The first merge fixes this node's record layout and sets the flag. Later merges only
            // add counters and must match its length.
            if (data.branchCounts == null) {
                setBranchFlag();
                data.branchCounts = new long[additionalRecords.length];
                ConditionalProfilingPoint.initializeRecords(data.branchCounts, additionalRecords);
            }

            assert additionalRecords.length == data.branchCounts.length;
            ConditionalProfilingPoint.sumCounters(data.branchCounts, additionalRecords);
        }

        long[] getLeafBranchCounts() {
            if (isLeaf()) {
                return data.branchCounts;
            } else {
                // Follow the first child down to a leaf.
                return children.get(0).getLeafBranchCounts();
            }
        }

        boolean isLeaf() {
            return children.size() == 0;
        }

        boolean hasEntryCount() {
            // Bit 0 marks entry counts, bit 1 marks branch counts and bit 2 marks type counts. A
            // set bit separates recorded data from default zero or empty fields.
            return data.flags.get(0);
        }

        private void setEntryFlag() {
            data.flags.set(0);
        }

        private void setBranchFlag() {
            data.flags.set(1);
        }

        boolean hasBranchCounts() {
            return data.flags.get(1);
        }

        private void setTypeFlag() {
            data.flags.set(2);
        }

        boolean hasTypeCounts() {
            return data.flags.get(2);
        }
    }

    class NodeData {
        static final int FLAG_COUNT = 3;
        long entryCount;
        long[] branchCounts;
        /**
         * This map starts out empty, so type lookups never return null for a node that has no type
         * data.
         */
        TreeMap<AnalysisType, Long> typeCounts;
        BitSet flags;

        NodeData() {
            this.typeCounts = new TreeMap<>();
            this.flags = new BitSet(FLAG_COUNT);
        }
    }
}
