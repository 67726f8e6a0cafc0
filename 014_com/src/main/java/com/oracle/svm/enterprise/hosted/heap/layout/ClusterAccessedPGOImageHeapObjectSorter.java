/*
 * Orders the objects of each image-heap partition by the order in which loaded PGO profiles
 * recorded accesses to their context-augmented heap paths. beforeImageHeapTraversal reads the
 * paths and the access list, deserializes the paths into a reason tree and builds a map from ID to
 * rank. doSort then runs once per partition: it classifies the objects with ProfileMatch and sorts
 * them, using ProfileMatchComparator as the last tiebreak. afterHeapLayout prints optional
 * diagnostics and drops the map. When profile data is missing the map stays null, so every object
 * ties and keeps the order set by the primary and group comparisons.
 */
package com.oracle.svm.enterprise.hosted.heap.layout;

import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.image.ImageHeapObjectSorter;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.enterprise.hosted.image.reasons.Reason;
import com.oracle.svm.enterprise.hosted.image.reasons.ReasonWithObjectInfos;
import com.oracle.svm.enterprise.hosted.image.reasons.serialization.Deserializer;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.framework.ProfilingImageHeapReason;
import com.oracle.svm.hosted.image.NativeImageHeap.ObjectInfo;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.Set;

/**
 * Sorts image-heap objects by the order in which their context-augmented heap paths were accessed
 * according to the loaded PGO profiles.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class ClusterAccessedPGOImageHeapObjectSorter extends ImageHeapObjectSorter {

    /**
     * Adapter that lets the deserializer read the id, type id, parent id and value of each profile
     * record.
     */
    private static final Deserializer.SerializedReasonAccessors<ProfilingImageHeapReason> PROFILING_IMAGE_HEAP_REASON_ACCESSORS = new ProfilingImageHeapReasonAccessors();
    /**
     * Label for the whole-heap summary line, printed after the per-partition lines.
     */
    private static final String IMAGE_HEAP_DIAGNOSTICS_NAME = "image heap";
    // Warning printed when image-heap-access ordering has to fall back to the default ordering.
    private static final String MISSING_OBJECT_ACCESS_PROFILE_WARNING = "[PGO] ClusterAccessed image-heap sorting requested, but the loaded PGO profiles do not contain usable object-access metadata and access-order records. Falling back to default heap ordering for this build.";

    /**
     * Fixed at construction. When true, doSort records per-partition counts and afterHeapLayout
     * prints them.
     */
    private final boolean printDiagnostics;
    /**
     * Maps profiled CAHP IDs to profile order.
     */
    private Map<Long, Integer> accessedCAHPIdToEncounterOrder;
    /**
     * Non-null only between beforeImageHeapTraversal and afterHeapLayout, and only when
     * printDiagnostics is set.
     */
    private ImageHeapDiagnostics imageHeapDiagnostics;

    public ClusterAccessedPGOImageHeapObjectSorter(boolean printDiagnostics) {
        this.printDiagnostics = printDiagnostics;
    }

    @Override
    public void beforeImageHeapTraversal() {
        // A new collector for each traversal, so totals start at zero before the first doSort
        // records a partition.
        if (printDiagnostics) {
            imageHeapDiagnostics = new ImageHeapDiagnostics();
        }
        PGOProfilesLookup pgoProfilesLookup = PGOProfilesLookup.singleton();
        Optional<List<ProfilingImageHeapReason>> cahps = pgoProfilesLookup.getContextAugmentedHeapPaths();
        // Each early return leaves accessedCAHPIdToEncounterOrder null. ProfileMatch then
        // classifies nothing and ProfileMatchComparator sees all objects as equal, which keeps the
        // default ordering.
        if (cahps.isEmpty() || cahps.get().isEmpty()) {
            LogUtils.warning(MISSING_OBJECT_ACCESS_PROFILE_WARNING);
            return; // no context-augmented heap paths in the profile
        }

        Optional<List<Long>> imageHeapAccessProfiles = pgoProfilesLookup.getImageHeapAccessProfiles();
        if (imageHeapAccessProfiles.isEmpty() || imageHeapAccessProfiles.get().isEmpty()) {
            LogUtils.warning(MISSING_OBJECT_ACCESS_PROFILE_WARNING);
            return; // no image heap accesses in the profile
        }

        // Rebuilds the reason tree from the flat records, which refer to parents by ID. A null
        // root is handled like a missing profile. The root is merged into the reason-support
        // singleton before the rank map is built.
        Reason root = Deserializer.deserialize(cahps.get(), PROFILING_IMAGE_HEAP_REASON_ACCESSORS);
        if (root == null) {
            LogUtils.warning(MISSING_OBJECT_ACCESS_PROFILE_WARNING);
            return; // no reasons
        }
        EnterpriseImageHeapReasonSupport.singleton().mergePGOMetadata(root);

        List<Long> imageHeapAccessProfileIds = imageHeapAccessProfiles.get();
        // Rank is the index in the access list, and a lower rank sorts earlier. If an ID repeats,
        // the last index wins: [7, 3, 7] gives 7→2 and 3→1.
        accessedCAHPIdToEncounterOrder = new HashMap<>(imageHeapAccessProfileIds.size());
        for (int i = 0; i < imageHeapAccessProfileIds.size(); i++) {
            accessedCAHPIdToEncounterOrder.put(imageHeapAccessProfileIds.get(i), i);
        }
    }

    @Override
    public void afterHeapLayout() {
        // Printing must come before the reset below, because printAllDiagnostics reads the map's
        // size for the profiled-ID count.
        if (printDiagnostics) {
            assert imageHeapDiagnostics != null : "Image-heap diagnostics must be initialized when diagnostics printing is enabled.";
            imageHeapDiagnostics.printAllDiagnostics();
        }
        // Releases the per-layout state so none of it is kept after layout.
        accessedCAHPIdToEncounterOrder = null;
        imageHeapDiagnostics = null;
    }

    @Override
    public void doSort(ImageHeapPartition partition, List<ImageHeapObject> objects, Comparator<ImageHeapObject> primaryComparator) {
        // An empty partition is left as is and adds no diagnostics line.
        if (objects.isEmpty()) {
            return;
        }
        // Classification runs once per call. The comparator copies the result into its own
        // position map before sorting starts.
        ProfileMatch match = new ProfileMatch(partition.getName(), objects);
        var profileMatchComparator = new ProfileMatchComparator(match);
        // Diagnostics read the classification lists; the sort below reorders only objects and
        // never changes those lists.
        collectPartitionDiagnostics(match);
        // Sort primarily by `primaryComparator`, then by `group`, so that we don't interfere with
        // correct pre-existing partitioning, and finally by `profileMatchComparator`.
        objects.sort(primaryComparator
                        .thenComparing((o1, o2) -> compareGroup(o1, o2))
                        .thenComparing(profileMatchComparator));
    }

    private void collectPartitionDiagnostics(ProfileMatch partitionMatch) {
        if (printDiagnostics) {
            assert imageHeapDiagnostics != null : "Image-heap diagnostics must be initialized when diagnostics printing is enabled.";
            imageHeapDiagnostics.record(partitionMatch);
        }
    }

    /**
     * Each accessor forwards to the matching component of the profile record.
     */
    private static final class ProfilingImageHeapReasonAccessors implements Deserializer.SerializedReasonAccessors<ProfilingImageHeapReason> {
        @Override
        public int id(ProfilingImageHeapReason serializedReason) {
            return serializedReason.id();
        }

        @Override
        public int typeId(ProfilingImageHeapReason serializedReason) {
            return serializedReason.typeId();
        }

        @Override
        public int parentId(ProfilingImageHeapReason serializedReason) {
            return serializedReason.parentId();
        }

        @Override
        public String value(ProfilingImageHeapReason serializedReason) {
            return serializedReason.value();
        }
    }

    /**
     * Categorizes objects in a partition: which ones appear in the profile, which ones do not and
     * their ordering.
     */
    final class ProfileMatch {
        /**
         * Used by diagnostics lines, equals, hashCode and toString.
         */
        private final String partitionName;
        // Objects from the current partition whose main reason was deserialized and whose ID
        // appears in the access profile.
        private final List<ObjectInfo> matchedAndProfiled;
        // Objects from the current partition whose main reason was not deserialized.
        private final List<ObjectInfo> notMatched;
        // Objects from the current partition whose main reason was deserialized but whose ID does
        // not appear in the access profile.
        private final List<ObjectInfo> matchedAndNotProfiled;

        /**
         * Only a reason built by deserializing profile records can carry a profiled ID.
         */
        private static boolean isInstrumentedImageNode(Reason reason) {
            return reason.isDeserialized();
        }

        /**
         * Classification happens in the constructor, so once the object exists the three lists are
         * filled and sorted.
         */
        ProfileMatch(String partitionName, List<? extends ImageHeapObject> objects) {
            this.partitionName = partitionName;
            this.matchedAndProfiled = new ArrayList<>();
            this.notMatched = new ArrayList<>();
            this.matchedAndNotProfiled = new ArrayList<>();
            classifyObjects(objects);
        }

        /**
         * These accessors return the lists themselves; ProfileMatchComparator only iterates them.
         */
        private SequencedCollection<ObjectInfo> matchedAndProfiled() {
            return matchedAndProfiled;
        }

        private SequencedCollection<ObjectInfo> notMatched() {
            return notMatched;
        }

        private SequencedCollection<ObjectInfo> matchedAndNotProfiled() {
            return matchedAndNotProfiled;
        }

        /**
         * Reads the outer sorter's rank map, so it depends on beforeImageHeapTraversal having run
         * for this layout.
         */
        private void classifyObjects(List<? extends ImageHeapObject> objects) {
            // Without a rank map, all three lists stay empty.
            if (accessedCAHPIdToEncounterOrder == null || accessedCAHPIdToEncounterOrder.isEmpty()) {
                return; // no accessed fields in the profile
            }
            // Gives each ObjectInfo its index among the partition's ObjectInfo entries and skips
            // other ImageHeapObject kinds. For example, [a, x, b] where x is not an ObjectInfo
            // gives a→0 and b→1.
            Map<ObjectInfo, Integer> objectsToEncounterIndexes = new HashMap<>();
            for (var obj : objects) {
                if (obj instanceof ObjectInfo info) {
                    objectsToEncounterIndexes.put(info, objectsToEncounterIndexes.size());
                }
            }
            // A partition with no ObjectInfo entries has nothing to classify.
            if (objectsToEncounterIndexes.isEmpty()) {
                return;
            }
            Set<Long> profiledCAHPIds = accessedCAHPIdToEncounterOrder.keySet();

            // First, split objects by whether their main reason was deserialized and whether its
            // ID was profiled.
            for (ObjectInfo info : objectsToEncounterIndexes.keySet()) {
                // Iteration over a HashMap key set has no fixed order, so each list is sorted
                // afterward instead of relying on insertion order.
                ReasonWithObjectInfos node = (ReasonWithObjectInfos) info.getMainReason();
                targetCollection(profiledCAHPIds, node).add(info);
            }
            assert accessedCAHPIdToEncounterOrder != null : "Accessed CAHP encounter order must be initialized before classifying objects.";
            // Then, for each group, we need to sort objects inside.
            Comparator<ObjectInfo> sortByProfilesEncounterOrder = Comparator.comparingInt(info -> accessedCAHPIdToEncounterOrder.getOrDefault(((Reason) info.getMainReason()).id(), Integer.MAX_VALUE));
            Comparator<ObjectInfo> sortByEncounterOrder = Comparator.comparingInt(objectsToEncounterIndexes::get);
            matchedAndProfiled.sort(sortByProfilesEncounterOrder.thenComparing(sortByEncounterOrder));

            // For non-profiled objects, use encounter order.
            notMatched.sort(sortByEncounterOrder);
            // Both unprofiled lists keep the order the objects had in the partition.
            matchedAndNotProfiled.sort(sortByEncounterOrder);
        }

        /**
         * Picks one of the three lists for an object, so each object ends up in exactly one of
         * them.
         */
        private List<ObjectInfo> targetCollection(Set<Long> profiledCAHPIds, Reason node) {
            if (isInstrumentedImageNode(node)) {
                // only deserialized image heap nodes can appear in the profiles.
                long id = node.id();
                if (profiledCAHPIds.contains(id)) {
                    return matchedAndProfiled;
                } else {
                    return matchedAndNotProfiled;
                }
            } else {
                return notMatched;
            }
        }

        /**
         * Counts distinct IDs, so several objects sharing one main reason count once.
         */
        private int matchedIDsCount() {
            return matchedIDs().size();
        }

        /**
         * Returns the IDs of the matched and profiled objects.
         */
        private Set<Long> matchedIDs() {
            // Built anew on every call.
            Set<Long> matchedIds = new HashSet<>();
            for (ObjectInfo info : matchedAndProfiled) {
                matchedIds.add(((Reason) info.getMainReason()).id());
            }
            return matchedIds;
        }

        /**
         * Empties all three lists. A ProfileMatchComparator already built from this match keeps
         * its own position map.
         */
        void clear() {
            matchedAndProfiled.clear();
            notMatched.clear();
            matchedAndNotProfiled.clear();
        }

        /**
         * Equality covers the partition name and the contents and order of all three lists;
         * hashCode uses the same four values.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj == null || obj.getClass() != this.getClass())
                return false;
            var that = (ProfileMatch) obj;
            return Objects.equals(this.partitionName, that.partitionName) &&
                            Objects.equals(this.matchedAndProfiled, that.matchedAndProfiled) &&
                            Objects.equals(this.notMatched, that.notMatched) &&
                            Objects.equals(this.matchedAndNotProfiled, that.matchedAndNotProfiled);
        }

        @Override
        public int hashCode() {
            return Objects.hash(partitionName, matchedAndProfiled, matchedAndNotProfiled, notMatched);
        }

        @Override
        public String toString() {
            // Reports only the number of distinct matched IDs, while the three lists are printed
            // in full.
            return "ProfileMatch[" +
                            "partitionName=" + partitionName + ", " +
                            "matchedIDs=" + matchedIDsCount() + ", " +
                            "matchedAndProfiled=" + matchedAndProfiled + ", " +
                            "notMatched=" + notMatched + ", " +
                            "matchedAndNotProfiled=" + matchedAndNotProfiled + ']';
        }
    }

    /**
     * Collects diagnostics for the entire image heap.
     */
    final class ImageHeapDiagnostics {
        /**
         * One entry per recorded partition, in the order doSort was called.
         */
        private final List<PartitionDiagnostics> partitionDiagnostics = new ArrayList<>();
        private int matchedAndProfiledCount;
        private int notMatchedCount;
        private int matchedAndNotProfiledCount;
        /**
         * Union across partitions, so an ID matched in two partitions counts once in the total
         * line.
         */
        private final Set<Long> matchedIds = new HashSet<>();

        /**
         * Stores a snapshot of one partition's counts and adds them to the running totals.
         */
        private void record(ProfileMatch match) {
            int partitionMatchedAndProfiled = match.matchedAndProfiled.size();
            int partitionNotMatched = match.notMatched.size();
            int partitionMatchedAndNotProfiled = match.matchedAndNotProfiled.size();
            Set<Long> partitionMatchedIds = match.matchedIDs();

            partitionDiagnostics.add(new PartitionDiagnostics(match.partitionName, partitionMatchedAndProfiled, partitionNotMatched, partitionMatchedAndNotProfiled, partitionMatchedIds.size()));
            matchedAndProfiledCount += partitionMatchedAndProfiled;
            notMatchedCount += partitionNotMatched;
            matchedAndNotProfiledCount += partitionMatchedAndNotProfiled;
            matchedIds.addAll(partitionMatchedIds);
        }

        private void printAllDiagnostics() {
            // Reported as 0 when no profile was loaded and the map was never built.
            int profiledIdsCount = accessedCAHPIdToEncounterOrder == null ? 0 : accessedCAHPIdToEncounterOrder.size();
            for (PartitionDiagnostics diagnostics : partitionDiagnostics) {
                printDiagnostics(
                                diagnostics.partitionName(),
                                diagnostics.matchedAndProfiledCount(),
                                diagnostics.notMatchedCount(),
                                diagnostics.matchedAndNotProfiledCount(),
                                profiledIdsCount,
                                diagnostics.matchedIdsCount());
            }
            // Whole-heap line with the summed counts and the distinct matched IDs. For example,
            // partitions with IDs {1,2} and {2,3} give 3, not 4.
            printDiagnostics(
                            IMAGE_HEAP_DIAGNOSTICS_NAME,
                            matchedAndProfiledCount,
                            notMatchedCount,
                            matchedAndNotProfiledCount,
                            profiledIdsCount,
                            matchedIds.size());
        }

        private static void printDiagnostics(String partitionName, int matchedAndProfiledCount, int notMatchedCount, int matchedAndNotProfiledCount, int profiledIdsCount,
                        int matchedIdsCount) {
            // The three lists are disjoint, so this is the number of classified objects. It is 0
            // when no profile was loaded.
            long nObjects = matchedAndProfiledCount + notMatchedCount + matchedAndNotProfiledCount;
            LogUtils.info("[PGO] Total number of objects in " + partitionName + ": " + nObjects + ", ordered: " +
                            matchedAndProfiledCount + ", not ordered: " + matchedAndNotProfiledCount +
                            ", not matched: " + notMatchedCount + ", number of profiled IDs: " + profiledIdsCount +
                            ", number of matched IDs: " + matchedIdsCount);
        }
    }

    /**
     * Per-partition counts, fixed at the time record was called.
     */
    private record PartitionDiagnostics(String partitionName, int matchedAndProfiledCount, int notMatchedCount, int matchedAndNotProfiledCount, int matchedIdsCount) {
    }

    /**
     * Comparator that places `matchedAndProfiled` objects first in their sorted order, then all
     * `notMatched` objects at one shared position, then all `matchedAndNotProfiled` objects at the
     * next position. Objects without a position go last.
     */
    static final class ProfileMatchComparator implements Comparator<ImageHeapObject> {
        /**
         * Maps `ObjectInfo` to sort positions.
         */
        private final Map<ObjectInfo, Integer> sortMap;

        /**
         * Profiled objects get positions 0..n-1 in list order, every notMatched object shares n,
         * and every matchedAndNotProfiled object shares n+1. For example, 3 profiled objects get
         * 0, 1, 2, followed by 3 and 4.
         */
        private static Map<ObjectInfo, Integer> buildSortMap(ProfileMatch match) {
            SequencedCollection<ObjectInfo> matchedAndProfiled = match.matchedAndProfiled();
            SequencedCollection<ObjectInfo> notMatched = match.notMatched();
            SequencedCollection<ObjectInfo> matchedAndNotProfiled = match.matchedAndNotProfiled();
            Map<ObjectInfo, Integer> map = new HashMap<>(matchedAndProfiled.size() + matchedAndNotProfiled.size() + notMatched.size());
            int pos = 0;
            for (ObjectInfo info : matchedAndProfiled) {
                map.put(info, pos++);
            }
            for (ObjectInfo info : notMatched) {
                map.put(info, pos);
            }
            // Incremented even when notMatched is empty, so the two shared groups never get the
            // same position.
            pos++;
            for (ObjectInfo info : matchedAndNotProfiled) {
                map.put(info, pos);
            }
            return map;
        }

        ProfileMatchComparator(ProfileMatch match) {
            this.sortMap = buildSortMap(match);
        }

        /**
         * Non-ObjectInfo objects and objects missing from the map have no position.
         */
        private Integer sortPosition(ImageHeapObject object) {
            if (object instanceof ObjectInfo info) {
                return sortMap.get(info);
            }
            return null;
        }

        /**
         * Objects without a position sort after all positioned ones and tie with each other.
         * Because List.sort is stable, tied objects keep their incoming order.
         */
        @Override
        public int compare(ImageHeapObject o1, ImageHeapObject o2) {
            Integer pos1 = sortPosition(o1);
            Integer pos2 = sortPosition(o2);
            if (pos1 == null && pos2 == null) {
                return 0;
            }
            if (pos1 == null) {
                return 1;
            }
            if (pos2 == null) {
                return -1;
            }
            return pos1.compareTo(pos2);
        }
    }

}
