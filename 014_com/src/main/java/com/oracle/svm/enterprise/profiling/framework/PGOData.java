/*
 * Merges one or more iprof profile files into a single record that holds calling-context metadata,
 * striped instrumentation counters, sampling counts, the profile source and the names of the
 * profile categories that held data. The nested Builder reads each IprofContent in list order. It
 * registers the file's types and methods first and then each counter category, translating every
 * iprof-local type, method and calling-context ID into a global ID through a GlobalIDMapper. That
 * mapper either hands out fresh positive IDs in first-seen order or resolves names against
 * analysis-universe types and methods, giving unknown type names negative IDs. Entries that cannot
 * be mapped are dropped and counted, and build() reports the unmatched and total counts before
 * creating the record.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.loaders.ArrayBackedStorage;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.shared.util.LogUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.meta.UnresolvedJavaType;

import org.graalvm.collections.EconomicSet;

/// A [#PGOData] contains the full PGO record:
/// - #metadata: a [Metadata] record of the [CallingContext]s observed during
///         profiling.
/// - #commonInstrumentationData: a [PGOInstrumentationData] that was recorded
///         during profiling. The call graph and its counters can be queried using the
///         [Metadata] and [ArrayBackedStorage]
/// - #samplingData: a [PGOSamplingData] containing raw data collected while
///         sampling the application.
/// - a [ProfileData.ProfileSource] indicating the collection mechanism.
/// - the names of the profile categories that contained records.
///
/// Instances of this record can be dumped as [ProfileDumper.DumpableData].
///
/// A [PGOData] can be created from iprof content and [AnalysisMethod]s
/// and [AnalysisType]s by the [PGOData.Builder]. Here, the
/// [PGOData.Builder#setUniverseTypesAndMethods]
/// method can be used to map from iprof to analysis method and types.
/// Iprof data is provided as [IprofContent]s. When generating the data for native-image,
/// the [PGOData.Builder#setUniverseTypesAndMethods] is not used and
/// only iprof is mapped to iprof by the [NativeImageConfigureGlobalIDMapper].
public record PGOData(
        Metadata metadata,
        PGOInstrumentationData commonInstrumentationData,
        PGOSamplingData samplingData,
        ProfileData.ProfileSource source,
        EconomicSet<String> recordedProfileCategories) implements ProfileDumper.DumpableData {

    /**
     * Collects iprof content into one shared metadata builder and one counter storage. When
     * several iprofs map to the same global calling context and payload, their counts are added
     * into the same counter slots. All iprof data is read in build(), so the configuration setters
     * must be called before it.
     */
    public static final class Builder {
        /**
         * Accumulates types, methods, known monitor type IDs and calling-context/payload pairs,
         * each pair tied to the counter ID returned by addIfAbsent.
         */
        private final Metadata.Builder metadataBuilder;
        /**
         * The one counter storage that every add method writes to. Counters are read and rewritten
         * with summed values, except timestamps, which are written directly.
         */
        private final PGOInstrumentationData commonInstrumentationData;
        private final PGOSamplingData samplingData;
        private final List<IprofContent> iprofs;
        /**
         * Entries dropped because an ID or calling context could not be mapped; reported together
         * with numOfEntries.
         */
        private long numOfUnmatchedEntries;
        /**
         * Running total of inspected entries. It is incremented by the category loops and also
         * once per calling-context conversion; it is the second value passed to
         * unmatchedEntriesConsumer.
         */
        private long numOfEntries;
        /**
         * When non-null, this receives (unmatched, total) exactly once, at the end of build().
         */
        BiConsumer<Long, Long> unmatchedEntriesConsumer;
        /**
         * Gates the warning that logCallingContext prints for each dropped calling context.
         */
        boolean printDroppedContexts;
        /**
         * By default global IDs are handed out sequentially; setUniverseTypesAndMethods replaces
         * this with the analysis-backed mapper.
         */
        private GlobalIDMapper globalIDMapper = new NativeImageConfigureGlobalIDMapper();
        private ProfileData.ProfileSource source;
        /**
         * Receives an UnresolvedJavaType for each type name the analysis mapper could not find. It
         * is set only through trackUnmatchedTypes, and that mapper writes to it whenever it meets
         * such a name.
         */
        private Map<Integer, UnresolvedJavaType> unresolvedJavaTypeMap;
        private final EconomicSet<String> recordedProfileCategories;

        /**
         * The iprof list is kept by reference and is read only in build(). Storage and sampling
         * data start empty and the source starts as UNKNOWN.
         */
        public Builder(List<IprofContent> iprofs) {
            this.iprofs = iprofs;
            this.metadataBuilder = new Metadata.Builder();
            commonInstrumentationData = new PGOInstrumentationData(new ArrayBackedStorage(), true);
            samplingData = new PGOSamplingData();
            source = ProfileData.ProfileSource.UNKNOWN;
            recordedProfileCategories = EconomicSet.create();
        }

        /// @param universeMethods all universe [AnalysisMethod].
        /// @param reachableTypes a collection of all universe [AnalysisType]s.
        /// @param globalIDToAnalysisType map that is populated by global id as key and
        ///                               incoming universe [AnalysisType] as value
        /// @param globalIDToAnalysisMethod map that is populated by global id as key and
        ///                                 incoming universe [AnalysisMethod] as value
        public Builder setUniverseTypesAndMethods(Collection<AnalysisType> reachableTypes, Collection<AnalysisMethod> universeMethods,
                        Map<Integer, AnalysisType> globalIDToAnalysisType, Map<Integer, AnalysisMethod> globalIDToAnalysisMethod) {
            // The analysis mapper fills the caller's two maps in its constructor, so they are
            // already populated when this returns, before build() runs.
            this.globalIDMapper = new AnalysisGlobalIDMapper(Objects.requireNonNull(reachableTypes),
                            Objects.requireNonNull(universeMethods), globalIDToAnalysisType, globalIDToAnalysisMethod);
            return this;
        }

        /**
         * The consumer gets the unmatched count first and the total second.
         */
        public Builder setUnmatchedEntriesConsumer(BiConsumer<Long, Long> unmatchedEntriesConsumer) {
            this.unmatchedEntriesConsumer = unmatchedEntriesConsumer;
            return this;
        }

        public Builder setPrintDroppedContexts(boolean printDroppedContexts) {
            this.printDroppedContexts = printDroppedContexts;
            return this;
        }

        public Builder setSource(ProfileData.ProfileSource source) {
            this.source = source;
            return this;
        }

        /**
         * Types and methods are registered before any counter section so that the metadata already
         * holds them. With the sequential mapper, this also makes their global IDs follow the
         * order of the iprof's own tables. The sections after that do not depend on one another,
         * but all of them add into the shared storage.
         */
        private void processIprofContent(IprofContent iprof) {
            addTypes(iprof);
            addMethods(iprof);
            addCallCounts(iprof);
            addConditionalCounts(iprof);
            addVirtualInvokeProfiles(iprof);
            addVirtualInvokeMethodProfiles(iprof);
            addMonitorProfiles(iprof);
            addInstanceOfProfiles(iprof);
            addSamples(iprof);
            addTimestampProfiles(iprof);
            addHeapData(iprof);
        }

        /**
         * Heap data is merged even when the iprof has no heap-access records; in that case the
         * access list passed along is empty.
         */
        private void addHeapData(IprofContent iprof) {
            List<ProfilingImageHeapReason> contextAugmentedHeapPaths = iprof.contextAugmentedHeapPaths();
            List<Long> profiles = getImageHeapAccessProfiles(iprof);
            var additionalHeapData = new ObjectAccessInstrumentationData.ObjectAccessProfilingData(contextAugmentedHeapPaths, profiles);
            commonInstrumentationData.objectAccessInstrumentationData().mergeObjectAccessProfilingData(additionalHeapData);
        }

        /**
         * Each context gets one slot, and the record's single value is written over any earlier
         * value rather than added to it. When several iprofs share a timestamp context, the one
         * processed last wins.
         */
        private void addTimestampProfiles(IprofContent iprof) {
            Map<CallingContext, long[]> contextMap = iprof.content().get("timestampProfiles");
            if (contextMap == null) {
                return;
            }
            for (Map.Entry<CallingContext, long[]> entry : contextMap.entrySet()) {
                CallingContext globalCallingContext = globalIDMapper.convertToGlobalCallingContext(iprof, entry.getKey());
                if (globalCallingContext == null) {
                    continue;
                }
                long[] records = entry.getValue();
                assert records.length == 1;
                CallingContextForest.Payload payload = new CommonInstrumentationData.TimestampPayload();
                int counterID = metadataBuilder.addIfAbsent(globalCallingContext, payload, () -> commonInstrumentationData.reserveStripedUniqueCounterIDSlots(records.length));
                commonInstrumentationData.storage().sideEffectFreeWriteLong(commonInstrumentationData.storage().stripID(), counterID, 0, records[0]);
            }
        }

        /**
         * Example: the record {3, 100, 5, 7} gives a payload with the global IDs of iprof types 3
         * and 5, two reserved slots and the counters {100, 7}. An odd-length record is logged and
         * its whole context skipped, because a null payload makes addCounters continue.
         */
        private void addInstanceOfProfiles(IprofContent iprof) {
            // Free format record: [typeID count]*
            addCounters(iprof,
                            "instanceOfProfiles",
                            records -> {
                                if (records.length % 2 != 0) {
                                    LogUtils.warning("Instanceof profiles has corrupted records: " + Arrays.toString(records));
                                    return null;
                                }
                                numOfEntries++;
                                List<Integer> typeIDsList = new ArrayList<>();
                                for (int i = 0; i < records.length; i += 2) {
                                    // Only a type ID missing from this iprof's own table yields
                                    // null here. With the analysis mapper, unknown names come back
                                    // as negative IDs and still enter the payload.
                                    Integer globalTypeID = globalIDMapper.convertToGlobalTypeID(iprof, (int) records[i]);
                                    if (globalTypeID == null) {
                                        numOfUnmatchedEntries++;
                                    } else {
                                        typeIDsList.add(globalTypeID);
                                    }
                                }
                                return new CommonInstrumentationData.InstanceOfPayload(listToIntArray(typeIDsList));
                            },
                            this::reserveUniqueCounterIDSlotsBasedOnTypeIDAndCountRecord,
                            Builder::extractCounterValuesFromIDAndCounterRecord);
        }

        /**
         * The first value of each context's record is its sample count. Contexts that fail to map
         * are counted as unmatched and skipped; an empty section is not recorded as a category.
         */
        private void addSamples(IprofContent iprof) {
            Map<CallingContext, long[]> callingContextMap = iprof.content().get("samplingProfiles");
            if (callingContextMap == null) {
                return;
            }
            if (!callingContextMap.isEmpty()) {
                recordedProfileCategories.add("samplingProfiles");
            }
            Set<Map.Entry<CallingContext, long[]>> entries = callingContextMap.entrySet();
            for (Map.Entry<CallingContext, long[]> entry : entries) {
                numOfEntries++;
                CallingContext iprofCallingContext = entry.getKey();
                CallingContext globalCallingContext = globalIDMapper.convertToGlobalCallingContext(iprof, iprofCallingContext);
                if (globalCallingContext != null) {
                    samplingData.addSample(globalCallingContext, entry.getValue()[0]);
                } else {
                    numOfUnmatchedEntries++;
                }
            }
        }

        /**
         * Records are pairs {iprofTypeID, count}. Example: {4, 10, 9, 3} adds 10 to the monitor
         * count of type 4's global ID and 3 to that of type 9's, on top of whatever earlier iprofs
         * wrote there.
         */
        private void addMonitorProfiles(IprofContent iprof) {
            // Monitor profiles are stored as  <iprofTypeID count>+
            Map<CallingContext, long[]> callingContextMap = iprof.content().get("monitorProfiles");
            if (callingContextMap == null) {
                return;
            }
            Set<Map.Entry<CallingContext, long[]>> entrySet = callingContextMap.entrySet();
            if (entrySet.isEmpty()) {
                return;
            }
            recordedProfileCategories.add("monitorProfiles");
            // there is only one entry for all monitor profiles
            Map.Entry<CallingContext, long[]> monitorProfile = entrySet.iterator().next();
            Set<Integer> typeIDs = new HashSet<>();
            long[] monitorRecords = monitorProfile.getValue();
            for (int i = 0; i < monitorRecords.length; i += 2) {
                numOfEntries++;
                int iprofTypeID = (int) monitorRecords[i];
                Integer globalTypeID = globalIDMapper.convertToGlobalTypeID(iprof, iprofTypeID);
                // Negative IDs, which the analysis mapper assigns to unknown names, count as
                // unmatched just like null.
                if (globalTypeID != null && globalTypeID > 0) {
                    typeIDs.add(globalTypeID);
                    long existingCount = commonInstrumentationData.readMonitorCount(globalTypeID);
                    commonInstrumentationData.sideEffectFreeWriteMonitorCount(globalTypeID, existingCount + monitorRecords[i + 1]);
                } else {
                    numOfUnmatchedEntries++;
                }
            }
            // This adds the types of this iprof to the known type ids, which accumulate over every
            // iprof that has a monitor profile.
            metadataBuilder.setKnownTypeIDs(typeIDs);
        }

        /**
         * Copies the raw heap-access array into a boxed list. An empty array returns an empty list
         * and leaves the category unrecorded.
         */
        private List<Long> getImageHeapAccessProfiles(IprofContent iprof) {
            long[] imageHeapAccessRecords = iprof.imageHeapAccessProfiles();
            if (imageHeapAccessRecords.length == 0) {
                return Collections.emptyList();
            }
            recordedProfileCategories.add("imageHeapAccessProfiles");
            List<Long> imageHeapAccessProfiles = new ArrayList<>(imageHeapAccessRecords.length);
            for (long imageHeapAccessRecord : imageHeapAccessRecords) {
                imageHeapAccessProfiles.add(imageHeapAccessRecord);
            }
            return imageHeapAccessProfiles;
        }

        /**
         * Shared path for pair records {id, count}; recordIDToGlobalID decides whether the id is a
         * type or a method. Example: in {7, 10, 9, 4}, if 7 maps to global 12 and 9 maps to
         * nothing, the result is the payload {12}, one reserved slot and the counter values {10}.
         * An odd-length record is logged and its context skipped.
         */
        private void addIDAndComponentPairs(IprofContent iprof, String key, Function<Integer, Integer> recordIDToGlobalID,
                        Function<int[], CallingContextForest.Payload> globalIDsToPayload) {
            addCounters(iprof,
                            key,
                            records -> {
                                if (records.length % 2 != 0) {
                                    LogUtils.warning(key + " has corrupted records: " + Arrays.toString(records));
                                    return null;
                                }
                                numOfEntries++;
                                List<Integer> idList = new ArrayList<>();
                                for (int i = 0; i < records.length; i += 2) {
                                    Integer globalID = recordIDToGlobalID.apply((int) records[i]);
                                    if (globalID == null || globalID <= 0) {
                                        numOfUnmatchedEntries++;
                                    } else {
                                        idList.add(globalID);
                                    }
                                }
                                // Unmatched ids are left out of the payload, and so are their
                                // counters, so ids and counters line up by index.
                                return globalIDsToPayload.apply(listToIntArray(idList));
                            },
                            records -> commonInstrumentationData.reserveStripedUniqueCounterIDSlots(mappedCounterValues(records, recordIDToGlobalID).length),
                            records -> mappedCounterValues(records, recordIDToGlobalID));
        }

        /**
         * The counts of the pairs whose id maps to a positive global id, in record order.
         */
        private static long[] mappedCounterValues(long[] records, Function<Integer, Integer> recordIDToGlobalID) {
            List<Long> counterValues = new ArrayList<>();
            for (int i = 0; i < records.length; i += 2) {
                Integer globalID = recordIDToGlobalID.apply((int) records[i]);
                // This must stay the same test as the one in the payload lambda above. Changing
                // one without the other would shift counters relative to the payload IDs.
                if (globalID != null && globalID > 0) {
                    counterValues.add(records[i + 1]);
                }
            }
            return counterValues.stream().mapToLong(Long::longValue).toArray();
        }

        /**
         * Receiver-type profiles: the record ids are iprof type IDs.
         */
        private void addVirtualInvokeProfiles(IprofContent iprof) {
            addIDAndComponentPairs(iprof, "virtualInvokeProfiles",
                            localID -> globalIDMapper.convertToGlobalTypeID(iprof, localID),
                            CommonInstrumentationData.VirtualCallPayload::new);
        }

        /**
         * The record ids are iprof method IDs, resolved through each method's name and its mapped
         * signature.
         */
        private void addVirtualInvokeMethodProfiles(IprofContent iprof) {
            addIDAndComponentPairs(iprof, "virtualInvokeMethodProfiles",
                            localID -> globalIDMapper.convertToGlobalMethodID(iprof, localID),
                            CommonInstrumentationData.MethodTrackingVirtualCallPayload::new);
        }

        /**
         * Unboxes in list order, which is the order that the payload array and the counter array
         * must share.
         */
        private static int[] listToIntArray(List<Integer> typeIDsList) {
            int[] array = new int[typeIDsList.size()];
            for (int i = 0; i < typeIDsList.size(); i++) {
                array[i] = typeIDsList.get(i);
            }
            return array;
        }

        /**
         * Records are triples {successorBCI, keySuccessor, count}. Example: {12, 0, 5, 20, 1, 8}
         * gives successor BCIs {12, 20}, key successors {0, 1}, two slots and the counts {5, 8}. A
         * length not divisible by three is logged and its context skipped.
         */
        private void addConditionalCounts(IprofContent iprof) {
            addCounters(iprof,
                            "conditionalProfiles",
                            records -> {
                                if (records.length % 3 != 0) {
                                    LogUtils.warning("Conditional profiles has corrupted records: " + Arrays.toString(records));
                                    return null;
                                }
                                int[] successorBCIs = new int[records.length / 3];
                                int[] keySuccessors = new int[records.length / 3];
                                for (int i = 0; i < records.length; i += 3) {
                                    successorBCIs[i / 3] = (int) records[i];
                                    keySuccessors[i / 3] = (int) records[i + 1];
                                }
                                return new CommonInstrumentationData.SwitchPayload(successorBCIs, keySuccessors);
                            },
                            records -> commonInstrumentationData.reserveStripedUniqueCounterIDSlots(records.length / 3),
                            records -> {
                                long[] counterValues = new long[records.length / 3];
                                for (int i = 0; i < records.length; i += 3) {
                                    counterValues[i / 3] = records[i + 2];
                                }
                                return counterValues;
                            });
        }

        /**
         * Every value in the record is a counter. A record of length n reserves n slots and adds
         * element i into slot i, and every context gets the same kind of payload.
         */
        private void addCallCounts(IprofContent iprof) {
            addCounters(iprof,
                            "callCountProfiles",
                            (ls) -> new CommonInstrumentationData.MethodEntryPayload(),
                            (records) -> commonInstrumentationData.reserveStripedUniqueCounterIDSlots(records.length),
                            (records) -> records);
        }

        /// Add counters defined by the provided keys and value extractions to this [Builder].
        private void addCounters(
                        IprofContent iprof,
                        String key,
                        Function<long[], CallingContextForest.Payload> payloadSupplier,
                        Function<long[], Integer> counterComponentAllocator,
                        Function<long[], long[]> counterValuesExtractor) {
            // The three functions split one record into a payload, a slot count and counter
            // values. They must agree on the number of counters, because values are written by
            // index into the slots that belong to counterID.
            Map<CallingContext, long[]> contextMap = iprof.content().get(key);
            if (contextMap == null) {
                return;
            }
            // A section that is present but empty is not recorded as a category.
            if (!contextMap.isEmpty()) {
                recordedProfileCategories.add(key);
            }
            for (Map.Entry<CallingContext, long[]> entry : contextMap.entrySet()) {
                // Contexts that fail to map are skipped here; convertToGlobalCallingContext has
                // already counted them and, if enabled, logged them.
                CallingContext globalCallingContext = globalIDMapper.convertToGlobalCallingContext(iprof, entry.getKey());
                if (globalCallingContext == null) {
                    continue;
                }

                long[] records = entry.getValue();
                CallingContextForest.Payload payload = payloadSupplier.apply(records);
                // A null payload marks a malformed record, and it is rejected before any slots are
                // reserved.
                if (payload == null) {
                    continue;
                }
                // Slot reservation is passed as a supplier, so whether it runs is left to
                // addIfAbsent. If an ID already in use comes back, for example from an earlier
                // iprof, the loop below adds onto its existing values.
                int counterID = metadataBuilder.addIfAbsent(globalCallingContext, payload, () -> counterComponentAllocator.apply(records));
                long[] counterValues = counterValuesExtractor.apply(records);
                for (int i = 0; i < counterValues.length; i++) {
                    // Counter i sits i words past counterID's base; with 8-byte words, counter 2
                    // is at byte offset 16.
                    int byteOffset = commonInstrumentationData.storage().counterWordSize().byteCount() * i;
                    long value = commonInstrumentationData.storage().readLong(commonInstrumentationData.storage().stripID(), counterID, byteOffset);
                    // Reading before writing is what sums counts across iprofs; a plain write
                    // would keep only the last iprof's value.
                    commonInstrumentationData.storage().sideEffectFreeWriteLong(commonInstrumentationData.storage().stripID(), counterID, byteOffset, value + counterValues[i]);
                }
            }
        }

        /**
         * Builds a chain of Type#method:bci< entries, one per frame, walking from the callee
         * outward, with ? after the method named by the exception. Each frame's holder type is
         * taken from the first entry of the iprof method's signature.
         */
        private void logCallingContext(IprofContent iprof, CallingContext iprofCallingContext, IprofMappingException iprofMappingException) {
            if (!printDroppedContexts) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            iprofCallingContext.traverseFromCallee((codePosition) -> {
                int methodID = codePosition.methodID();
                ProfilingMethod profilingMethod = iprof.idToProfilingMethod().get(methodID);
                int typeID = profilingMethod.signature()[0];
                ProfilingType profilingType = iprof.idToProfilingType().get(typeID);
                sb.append(profilingType.name()).append("#").append(profilingMethod.name()).append(":").append(codePosition.bci());
                // This is an identity comparison, which works because the exception carries the
                // same ProfilingMethod object that the iprof table returns.
                if (profilingMethod == iprofMappingException.getMethod()) {
                    sb.append("?");
                }
                sb.append("<");
            });
            LogUtils.warning("[PGO] Dropping calling-context for (Method marked with ? caused %s) %s.".formatted(iprofMappingException.getMessage(), sb));
        }

        /**
         * A method is left out of the metadata when its signature or its name/signature key cannot
         * be mapped. This does not change the unmatched counters.
         */
        private void addMethods(IprofContent iprof) {
            for (ProfilingMethod iprofProfilingMethod : iprof.idToProfilingMethod().values()) {
                ProfilingMethod global = globalIDMapper.convertToGlobalProfilingMethod(iprof, iprofProfilingMethod);
                if (global != null) {
                    metadataBuilder.add(global);
                }
            }
        }

        /**
         * Both mappers create an ID for any name they have not seen, so each iprof type reaches
         * the metadata. The analysis mapper gives negative IDs to names outside the universe.
         */
        private void addTypes(IprofContent iprof) {
            for (ProfilingType iprofProfilingType : iprof.idToProfilingType().values()) {
                Integer globalID = globalIDMapper.mapTypeNameToGlobalID(iprofProfilingType.name());
                if (globalID != null) {
                    metadataBuilder.add(globalIDMapper.mapGlobalIDToProfilingType(globalID));
                }
            }
        }

        /**
         * All iprofs are read here, in list order, so the mapper choice and trackUnmatchedTypes
         * must already be set. A second call would read each iprof again into the same storage and
         * add its counts a second time.
         */
        public PGOData build() {
            for (IprofContent iprof : iprofs) {
                processIprofContent(iprof);
            }
            if (unmatchedEntriesConsumer != null) {
                unmatchedEntriesConsumer.accept(numOfUnmatchedEntries, numOfEntries);
            }
            return new PGOData(metadataBuilder.build(), commonInstrumentationData, samplingData, source, recordedProfileCategories);
        }

        /**
         * Translates iprof-local IDs into global ones by name: types by name, and methods by name
         * plus a signature of global type IDs. Subclasses decide how the four maps are filled. The
         * shared conversions here read those maps and report failures either as null or as an
         * IprofMappingException.
         */
        private abstract class GlobalIDMapper {
            /**
             * Each ID put in typeNamesToGlobalIDs also gets a ProfilingType in
             * globalIDToProfilingType, and each method ID gets a ProfilingMethod, so the reverse
             * lookups succeed for any ID returned.
             */
            protected final Map<String, Integer> typeNamesToGlobalIDs;
            protected final Map<MethodNameAndSignature, Integer> methodNameAndSignatureToGlobalID;
            protected final Map<Integer, ProfilingType> globalIDToProfilingType;
            protected final Map<Integer, ProfilingMethod> globalIDToProfilingMethod;

            GlobalIDMapper() {
                typeNamesToGlobalIDs = new HashMap<>();
                methodNameAndSignatureToGlobalID = new HashMap<>();
                globalIDToProfilingType = new HashMap<>();
                globalIDToProfilingMethod = new HashMap<>();
            }

            abstract Integer mapTypeNameToGlobalID(String name);

            abstract ProfilingType mapGlobalIDToProfilingType(Integer globalID);

            abstract Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature methodNameAndSignature);

            abstract ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID);

            /**
             * Returns null when a signature type is missing or non-positive, or when no global
             * method has this name and mapped signature. The sequential mapper never produces the
             * second case, because it creates the method.
             */
            private ProfilingMethod convertToGlobalProfilingMethod(IprofContent iprof, ProfilingMethod iprofProfilingMethod) {
                int[] globalSignature = convertToGlobalMethodSignature(iprof, iprofProfilingMethod);
                if (globalSignature == null) {
                    return null;
                }
                Integer globalID = mapMethodNameAndSignatureToGlobalID(new MethodNameAndSignature(iprofProfilingMethod.name(), globalSignature));
                if (globalID == null) {
                    return null;
                }
                return mapGlobalIDToProfilingMethod(globalID);
            }

            /**
             * The lookup uses this iprof's own table, so the same local ID can stand for different
             * types in different iprofs.
             */
            private Integer convertToGlobalTypeID(IprofContent iprof, int iprofTypeID) {
                ProfilingType iprofType = iprof.idToProfilingType().get(iprofTypeID);
                if (iprofType == null) {
                    LogUtils.warning("Unable to convert iprof type with id " + iprofTypeID + " to global type.");
                    return null;
                }
                return mapTypeNameToGlobalID(iprofType.name());
            }

            private Integer convertToGlobalMethodID(IprofContent iprof, int iprofMethodID) {
                ProfilingMethod iprofProfilingMethod = iprof.idToProfilingMethod().get(iprofMethodID);
                if (iprofProfilingMethod == null) {
                    // Method IDs in profile records come from the iprof's own method table, so a
                    // miss means the input is inconsistent. With assertions off, it is treated as
                    // unmapped.
                    assert false : "Iprof profiling method should always exist.";
                    return null;
                }
                ProfilingMethod potentialGlobalMethod = globalIDMapper.convertToGlobalProfilingMethod(iprof, iprofProfilingMethod);
                if(potentialGlobalMethod == null) {
                    return null;
                }
                return potentialGlobalMethod.id();
            }

            /**
             * Example: a signature {2, 5} whose iprof types map to 40 and 41 becomes {40, 41}. If
             * type 5 were outside the analysis universe, it would map to a negative ID and the
             * whole method would be rejected.
             */
            private int[] convertToGlobalMethodSignature(IprofContent iprof, ProfilingMethod iprofProfilingMethod) {
                int[] globalSignature = new int[iprofProfilingMethod.signature().length];
                for (int i = 0; i < iprofProfilingMethod.signature().length; i++) {
                    int iprofTypeID = iprofProfilingMethod.signature()[i];
                    Integer globalID = convertToGlobalTypeID(iprof, iprofTypeID);
                    if (globalID == null || globalID <= 0) {
                        return null;
                    }
                    globalSignature[i] = globalID;
                }
                return globalSignature;
            }

            /**
             * Every frame must map. The first unmapped frame throws out of the traversal, so a
             * context is either kept whole or dropped whole. Each call counts one entry, and a
             * dropped context also counts as unmatched.
             */
            private CallingContext convertToGlobalCallingContext(IprofContent iprof, CallingContext iprofCallingContext) {
                numOfEntries++;
                try {
                    List<CodePosition> codePositions = new ArrayList<>();
                    iprofCallingContext.traverseFromCallee((codePosition -> codePositions.add(globalCodePosition(iprof, codePosition))));
                    return CallingContext.create(codePositions);
                } catch (IprofMappingException unmappedIDException) {
                    numOfUnmatchedEntries++;
                    logCallingContext(iprof, iprofCallingContext, unmappedIDException);
                    return null;
                }
            }

            /**
             * The exception names the holder type, taken from the first signature entry, together
             * with the iprof method, which logCallingContext uses for its ? marker.
             */
            protected CodePosition globalCodePosition(IprofContent iprof, CodePosition codePosition) {
                ProfilingMethod iprofProfilingMethod = iprof.idToProfilingMethod().get(codePosition.methodID());
                ProfilingMethod globalProfilingMethod = convertToGlobalProfilingMethod(iprof, iprofProfilingMethod);
                if (globalProfilingMethod == null) {
                    throw new UnmappedIDException(iprof.idToProfilingType().get(iprofProfilingMethod.signature()[0]), iprofProfilingMethod);
                }
                return new CodePosition(globalProfilingMethod.id(), codePosition.bci());
            }
        }

        /**
         * Backs global IDs with analysis-universe IDs: reachable types and universe methods keep
         * their own getId() values, and type names outside the universe get negative IDs.
         */
        private final class AnalysisGlobalIDMapper extends GlobalIDMapper {
            private final Map<Integer, AnalysisType> globalIDToAnalysisType;
            private final Map<Integer, AnalysisMethod> globalIDToAnalysisMethod;

            AnalysisGlobalIDMapper(Collection<AnalysisType> reachableTypes,
                            Collection<AnalysisMethod> universeMethods,
                            Map<Integer, AnalysisType> globalIDToAnalysisType,
                            Map<Integer, AnalysisMethod> globalIDToAnalysisMethod) {
                // These are the caller's maps; they are written to directly, not copied.
                this.globalIDToAnalysisType = globalIDToAnalysisType;
                this.globalIDToAnalysisMethod = globalIDToAnalysisMethod;
                populateGlobalIDMaps(reachableTypes, universeMethods);
            }

            private void populateGlobalIDMaps(Collection<AnalysisType> reachableTypes, Collection<AnalysisMethod> universeMethods) {
                for (AnalysisType analysisType : reachableTypes) {
                    int typeId = analysisType.getId();
                    // Types are keyed by toClassName(), so iprof type names must use the same form
                    // to match.
                    typeNamesToGlobalIDs.put(analysisType.toClassName(), typeId);
                    globalIDToProfilingType.put(typeId, new ProfilingType(typeId, analysisType.toClassName()));
                    globalIDToAnalysisType.put(typeId, analysisType);
                }
                for (AnalysisMethod universeMethod : universeMethods) {
                    ProfilingMethod profilingMethod = new ProfilingMethod(universeMethod);
                    globalIDToProfilingMethod.put(universeMethod.getId(), profilingMethod);
                    // The method key is the ProfilingMethod's name and signature, the same form
                    // that convertToGlobalProfilingMethod builds from an iprof method.
                    methodNameAndSignatureToGlobalID.put(new MethodNameAndSignature(profilingMethod.name(), profilingMethod.signature()), universeMethod.getId());
                    globalIDToAnalysisMethod.put(universeMethod.getId(), universeMethod);
                }
            }

            @Override
            public Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature methodNameAndSignature) {
                return methodNameAndSignatureToGlobalID.get(methodNameAndSignature);
            }

            @Override
            public ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID) {
                return globalIDToProfilingMethod.get(globalID);
            }

            @Override
            protected CodePosition globalCodePosition(IprofContent iprof, CodePosition codePosition) {
                // In addition to the parent's mapping, this rejects positions whose BCI lies past
                // the end of the analysis method's bytecode. Example: with code size 20, a BCI of
                // 25 throws BCITooLargeException. A code size of 0 skips the check.
                CodePosition globalCodePosition = super.globalCodePosition(iprof, codePosition);
                AnalysisMethod analysisMethod = globalIDToAnalysisMethod.get(globalCodePosition.methodID());
                int codeSize = analysisMethod.getCodeSize();
                if (codeSize > 0 && globalCodePosition.bci() >= codeSize) {
                    ProfilingMethod iprofProfilingMethod = iprof.idToProfilingMethod().get(codePosition.methodID());
                    ProfilingType iprofProfilingType = iprof.idToProfilingType().get(iprofProfilingMethod.signature()[0]);
                    throw new BCITooLargeException(iprofProfilingType, iprofProfilingMethod, globalCodePosition.bci(), codeSize);
                }
                return globalCodePosition;
            }

            @Override
            public Integer mapTypeNameToGlobalID(String name) {
                // Unknown names get IDs counting down from minus the current map size: with 100
                // names present the next is -100, then -101, since the map has grown by one. These
                // IDs fail the > 0 tests in signature, monitor and pair-record mapping. Each one
                // also goes into unresolvedJavaTypeMap, which must therefore be set beforehand.
                return typeNamesToGlobalIDs.computeIfAbsent(name, (s -> {
                    int id = -1 * typeNamesToGlobalIDs.size();
                    ProfilingType profilingType = new ProfilingType(id, name);
                    globalIDToProfilingType.put(id, profilingType);
                    unresolvedJavaTypeMap.put(id, UnresolvedJavaType.create(name + ";"));
                    return id;
                }));
            }

            @Override
            public ProfilingType mapGlobalIDToProfilingType(Integer globalID) {
                return globalIDToProfilingType.get(globalID);
            }
        }

        /**
         * Assigns global IDs from 1 upward in first-seen order, with separate counters for types
         * and methods, so no ID is ever 0 or negative. The same type name, or method name with the
         * same mapped signature, in several iprofs shares one ID. Example: iprof A with types X
         * and Y gives 1 and 2; iprof B with Y and Z then gives 2 and 3.
         */
        private final class NativeImageConfigureGlobalIDMapper extends GlobalIDMapper {

            int globalTypeIDCounter = 1;
            int globalMethodIDCCounter = 1;

            private NativeImageConfigureGlobalIDMapper() {
            }

            @Override
            Integer mapTypeNameToGlobalID(String name) {
                return typeNamesToGlobalIDs.computeIfAbsent(name, s -> {
                    int id = globalTypeIDCounter++;
                    ProfilingType profilingType = new ProfilingType(id, name);
                    globalIDToProfilingType.put(id, profilingType);
                    return id;
                });
            }

            @Override
            ProfilingType mapGlobalIDToProfilingType(Integer globalID) {
                return globalIDToProfilingType.get(globalID);
            }

            @Override
            Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature methodNameAndGlobalSignature) {
                return methodNameAndSignatureToGlobalID.computeIfAbsent(methodNameAndGlobalSignature, signature -> {
                    int id = globalMethodIDCCounter++;
                    // The stored ProfilingMethod uses the new global ID and the already mapped
                    // signature.
                    globalIDToProfilingMethod.put(id, new ProfilingMethod(id, methodNameAndGlobalSignature.name(), methodNameAndGlobalSignature.signature));
                    return id;
                });
            }

            @Override
            ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID) {
                return globalIDToProfilingMethod.get(globalID);
            }
        }

        /**
         * Records compare array components by reference, so equals and hashCode are overridden to
         * compare signature contents. Without this, a key built from a fresh signature array would
         * never find an existing entry.
         */
        private record MethodNameAndSignature(String name, int[] signature) {

            @Override
                public boolean equals(Object o) {
                    if (this == o)
                        return true;
                    if (o == null || getClass() != o.getClass())
                        return false;
                    MethodNameAndSignature that = (MethodNameAndSignature) o;
                    return Objects.equals(name, that.name) && Arrays.equals(signature, that.signature);
                }

                @Override
                public int hashCode() {
                    int result = Objects.hash(name);
                    result = 31 * result + Arrays.hashCode(signature);
                    return result;
                }
            }

        /// An [unmapped method][#UnmappedIDException] is in the iprof files but
        /// could not be mapped to a global method.
        ///
        /// An [BCITooLargeException] indicates the bytecode index of the
        /// calling-context points to a location beyond the code size of the
        /// mapped analysis method.
        private abstract static class IprofMappingException extends RuntimeException {
            @Serial
            private static final long serialVersionUID = 1L;
            /**
             * Kept so that logCallingContext can mark the frame that failed.
             */
            private final ProfilingMethod iprofProfilingMethod;

            IprofMappingException(String message, ProfilingMethod iprofProfilingMethod) {
                super(message);
                this.iprofProfilingMethod = iprofProfilingMethod;
            }

            ProfilingMethod getMethod() {
                return iprofProfilingMethod;
            }
        }

        /**
         * Raised when a frame's method has no global counterpart under the current mapper.
         */
        private static final class UnmappedIDException extends IprofMappingException {
            UnmappedIDException(ProfilingType iprofProfilingType, ProfilingMethod iprofProfilingMethod) {
                super("Unknown method %s#%s".formatted(iprofProfilingType.name(), iprofProfilingMethod.name()), iprofProfilingMethod);
            }
        }

        /**
         * Raised only by the analysis mapper's code-position check.
         */
        private static final class BCITooLargeException extends IprofMappingException {
            @Serial
            private static final long serialVersionUID = 1L;

            BCITooLargeException(ProfilingType iprofProfilingType, ProfilingMethod iprofProfilingMethod, int iprofBCI, int methodSize) {
                super("BCI of %d for %s#%s is larger than the size of the method in the Universe (%d)".formatted(iprofBCI, iprofProfilingType.name(), iprofProfilingMethod.name(), methodSize),
                                iprofProfilingMethod);
            }
        }

        /**
         * The map is written to directly, not copied. It is keyed by the negative IDs that the
         * analysis mapper assigns to unknown type names.
         */
        public Builder trackUnmatchedTypes(Map<Integer, UnresolvedJavaType> newUnresolvedJavaTypeMap) {
            unresolvedJavaTypeMap = newUnresolvedJavaTypeMap;
            return this;
        }

        /**
         * Pair records {typeID, count} need one slot per pair, so a length of 6 reserves 3.
         */
        private Integer reserveUniqueCounterIDSlotsBasedOnTypeIDAndCountRecord(long[] records) {
            return commonInstrumentationData.reserveStripedUniqueCounterIDSlots(records.length / 2);
        }

        /**
         * Takes the odd-index elements: {3, 100, 5, 7} gives {100, 7}.
         */
        private static long[] extractCounterValuesFromIDAndCounterRecord(long[] records) {
            long[] counterValues = new long[records.length / 2];
            for (int i = 0; i < records.length; i += 2) {
                counterValues[i / 2] = records[i + 1];
            }
            return counterValues;
        }
    }

}
