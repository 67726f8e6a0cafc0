/*
 * Merges parsed iprof profiles into one PGOData by rewriting each profile's local type and method
 * IDs as global IDs and summing most counters that land on the same calling context. build()
 * passes each IprofContent in list order through processIprofContent, which registers types and
 * methods in the Metadata builder and then reads each profile category. Every calling context is
 * remapped position by position through the active GlobalIDMapper, and a context that cannot be
 * fully mapped is dropped and counted as unmatched. Counters go into the shared
 * PGOInstrumentationData storage at offsets obtained from Metadata.Builder.addIfAbsent, and
 * samples go into PGOSamplingData.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.loaders.ArrayBackedStorage;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.util.LogUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.meta.UnresolvedJavaType;

import org.graalvm.collections.EconomicSet;

/**
 * The instrumentation and sampling objects are the same ones the Builder filled.
 * recordedProfileCategories holds the names of categories that addCounters, addSamples and
 * addMonitorProfiles found non-empty in some input.
 */
public record PGOData(Metadata metadata, PGOInstrumentationData commonInstrumentationData, PGOSamplingData samplingData,
                      ProfileData.ProfileSource source, EconomicSet<String> recordedProfileCategories) implements ProfileDumper.DumpableData {

    /**
     * Merge multiple iprof(s), represented by a list of {@link IprofContent} to a single
     * {@link PGOData}.
     *
     * <p/>
     * A PGOData contains the following elements:
     * <ol>
     * <li>metadata: A collection of usable class/method ID and mappings. It also tracks the
     * reachable calling contexts.</li>
     * <li>commonInstrumentationData: The aggregated profiling values</li>
     * <li>samplingData: The sampling values</li>
     * </ol>
     */
    public static final class Builder {

        /**
         * Collects types, methods and each mapped calling context with its payload and counter
         * base offset, and becomes the Metadata only once all iprofs are processed.
         */
        private final Metadata.Builder metadataBuilder;
        /**
         * One storage shared by every iprof, so counters for the same context from several inputs
         * are merged in place; it is handed unchanged to the built PGOData.
         */
        private final PGOInstrumentationData instrumentationData;
        /**
         * Receives one sample value per mapped sampling context and is passed directly into the
         * result.
         */
        private final PGOSamplingData samplingData;
        /* out parameters */
        private final EconomicSet<String> recordedProfileCategories;
        /**
         * The monitor type IDs seen across all processed iprofs.
         */
        private final HashSet<Integer> knownMonitorTypeIDs = new HashSet<>();
        /**
         * The iprof(s) to be processed.
         */
        private final List<IprofContent> iprofs;
        /**
         * The types in this {@link Builder} might not exist in the corresponding
         * {@link com.oracle.graal.pointsto.meta.AnalysisUniverse}. Thus we still use a global ID to
         * identify such types. This marker avoids the collision of global IDs.
         * <p/>
         * For two {@link ProfilingType} (or {@link ProfilingMethod}) with the same name, they must
         * have the same global IDs.
         */
        private GlobalIDMapper globalIDMapper;
        /**
         * A counter for all the discarded data because of unable to map in the universe.
         */
        private long numOfUnmatchedEntries;
        /**
         * A counter for all possibly mappable data
         */
        private long numOfEntries;
        /**
         * A callback that will be invoked with the number of unmatched entries after the
         * construction of one PGOData.
         */
        BiConsumer<Long, Long> unmatchedEntriesConsumer;
        /**
         * If {@code printDroppedContexts} is true, the dropped contexts will be printed.
         */
        boolean printDroppedContexts;
        /**
         * Stays UNKNOWN unless setSource is called; it is copied into the result as is.
         */
        private ProfileData.ProfileSource source;
        /**
         * AnalysisGlobalIDMapper writes an UnresolvedJavaType into this map for each type name
         * absent from the universe.
         */
        private Map<Integer, UnresolvedJavaType> unresolvedJavaTypeMap;

        /**
         * Starts with the mapper that accepts every name. Mapping happens only inside build, so
         * the setters below may be called in any order before it.
         */
        public Builder(List<IprofContent> iprofs) {
            this.globalIDMapper = new NativeImageConfigureGlobalIDMapper();
            this.iprofs = iprofs;
            this.metadataBuilder = new Metadata.Builder();
            this.instrumentationData = new PGOInstrumentationData(new ArrayBackedStorage());
            this.samplingData = new PGOSamplingData();
            this.source = ProfileData.ProfileSource.UNKNOWN;
            this.recordedProfileCategories = EconomicSet.create();
        }

        /**
         * Switches to mapping onto the analysis universe, where iprof types and methods take the
         * IDs of matching AnalysisType and AnalysisMethod entries. The two ID maps given here are
         * filled as out-parameters, so they must be non-null and mutable.
         */
        public Builder setUniverseTypesAndMethods(
                        Collection<AnalysisType> analysisTypes,
                        Collection<AnalysisMethod> analysisMethods,
                        Map<Integer, AnalysisType> globalIDToAnalysisType,
                        Map<Integer, AnalysisMethod> globalIDToAnalysisMethod) {
            // The new mapper fills its lookup tables in its constructor, so the universe
            // collections are walked here rather than during build.
            this.globalIDMapper = new AnalysisGlobalIDMapper(
                            Objects.requireNonNull(analysisTypes),
                            Objects.requireNonNull(analysisMethods),
                            globalIDToAnalysisType, globalIDToAnalysisMethod);
            return this;
        }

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
         * Types and methods are registered before any counter category, so they are in the
         * metadata before contexts that refer to them are added. A category whose key is absent
         * from the content map is skipped.
         */
        private void processIprofContent(IprofContent content) {
            addTypes(content);
            addMethods(content);
            addCallCounts(content);
            addConditionalCounts(content);
            addVirtualInvokeProfiles(content);
            addMonitorProfiles(content);
            addInstanceOfProfiles(content);
            addSamples(content);
            addTimestampProfiles(content);
        }

        private void addTimestampProfiles(IprofContent content) {
            // Keys still use this iprof's own method IDs and must be remapped before use.
            var timestampProfiles = (Map<CallingContext, long[]>) content.content().get("timestampProfiles");
            if (timestampProfiles == null) {
                return;
            }
            for (var timestampProfileEntry : timestampProfiles.entrySet()) {
                var context = globalIDMapper.convertToGlobalCallingContext(content, timestampProfileEntry.getKey());
                if (context == null) {
                    // ignore the context without a complete context.
                    continue;
                }
                var profile = timestampProfileEntry.getValue();
                assert profile.length == 1;

                final var payload = new CommonInstrumentationData.TimestampPayload();
                // The reservation is passed as a supplier, so addIfAbsent decides whether this
                // context needs new slots.
                var offset = metadataBuilder.addIfAbsent(context, payload, () -> instrumentationData.reserveUniqueCounterIDSlots(profile.length));

                var storage = instrumentationData.storage();
                var stripe = storage.stripID();
                // The slot value is replaced rather than added to, so when several iprofs resolve
                // to the same offset, the last one processed wins.
                storage.sideEffectFreeWriteLong(stripe, offset, 0, profile[0]);
            }
        }

        /**
         * Records are (iprof type ID, count) pairs, and an odd length marks a corrupted record
         * that addCounters then skips. Types that map to nothing are counted as unmatched and left
         * out; unlike virtual invoke profiles, non-positive IDs from the analysis mapper are kept.
         */
        private void addInstanceOfProfiles(IprofContent content) {
            addCounters(content, "instanceOfProfiles", (profile) -> {

                if (profile.length % 2 != 0) {
                    LogUtils.warning("Instanceof profiles has corrupted records: " + Arrays.toString(profile));
                    return null;
                }

                numOfEntries++;
                var types = new ArrayList<Integer>();

                for (int i = 0; i < profile.length; i += 2) {
                    var targetType = globalIDMapper.convertToGlobalTypeID(content, (int) profile[i]);

                    if (targetType == null) {
                        numOfUnmatchedEntries++;
                    } else {
                        types.add(targetType);
                    }
                }
                return new CommonInstrumentationData.InstanceOfPayload(listToIntArray(types));
            }, this::reserveUniqueCounterIDSlotsBasedOnTypeIDAndCountRecord,
                            Builder::extractCounterValuesFromTypeIDAndCounterRecord);
        }

        private void addSamples(IprofContent content) {
            var samplingProfiles = (Map<CallingContext, long[]>) content.content().get("samplingProfiles");

            if (samplingProfiles == null) {
                return;
            }
            // A category is recorded only when its map has entries, so an empty map in the file
            // leaves no trace in recordedProfileCategories.
            if (!samplingProfiles.isEmpty()) {
                recordedProfileCategories.add("samplingProfiles");
            }

            for (var entry : samplingProfiles.entrySet()) {
                numOfEntries++;
                var samplingContext = entry.getKey();
                var negativeContext = globalIDMapper.convertToGlobalCallingContext(content, samplingContext);

                if (negativeContext != null) {
                    // Only the first element of each value array is used as the sample.
                    samplingData.addSample(negativeContext, entry.getValue()[0]);
                } else {
                    numOfUnmatchedEntries++;
                }
            }
        }

        private void addMonitorProfiles(IprofContent content) {
            var monitorProfiles = (Map<CallingContext, long[]>) content.content().get("monitorProfiles");
            if (monitorProfiles == null) {
                return;
            }

            var entrySet = monitorProfiles.entrySet();
            if (entrySet.isEmpty()) {
                return;
            }
            recordedProfileCategories.add("monitorProfiles");

            // Only the first entry of the map is read, and its calling-context key is ignored; its
            // value is a flat list of (iprof type ID, count) pairs.
            var typeIDToEntry = entrySet.iterator().next();
            var knownTypeIDs = knownMonitorTypeIDs;
            var profile = typeIDToEntry.getValue();

            for (int i = 0; i < profile.length; i += 2) {
                numOfEntries++;
                var iprofID = (int) profile[i];
                var typeID = globalIDMapper.convertToGlobalTypeID(content, iprofID);

                // Null means the iprof ID was unknown to this content; non-positive IDs are types
                // outside the analysis universe. Both are dropped.
                if (typeID == null || !(typeID > 0)) {
                    numOfUnmatchedEntries++;
                    continue;
                }
                var numOfCalls = profile[i + 1];
                knownTypeIDs.add(typeID);
                // Reading, adding and writing keeps a running total per global type across all
                // iprofs; for example, counts of 4 and 6 for the same type from two files leave
                // 10.
                var currentNumOfCalls = instrumentationData.readTotalMonitorCount(typeID);
                var newNumOfCalls = currentNumOfCalls + numOfCalls;
                instrumentationData.sideEffectFreeWriteMonitorCount(instrumentationData.storage().stripID(), typeID, newNumOfCalls);
            }

            // This set accumulates over every iprof that has monitor data.
            metadataBuilder.setKnownTypeIDs(listToIntArray(new ArrayList<>(knownTypeIDs)));
        }

        /**
         * Pairs of (type ID, count). Unresolved or missing types are left out of the payload, and
         * their counters are left out too, so payload types and counters line up by index.
         */
        private void addVirtualInvokeProfiles(IprofContent content) {

            addCounters(content, "virtualInvokeProfiles",
                            iprofTypeIDAndCounterRawRecord -> {
                                // An odd length cannot be split into pairs, and returning null
                                // makes addCounters skip this context before any slots are
                                // reserved.
                                if (iprofTypeIDAndCounterRawRecord.length % 2 != 0) {
                                    LogUtils.warning("Virtual invoke profiles has corrupted records: " +
                                                    Arrays.toString(iprofTypeIDAndCounterRawRecord));
                                    return null;
                                }

                                numOfEntries++;
                                var types = new ArrayList<Integer>();

                                // Example: pairs (a, 5) and (b, 7) where b resolves to a
                                // non-positive ID give the types [a's global ID] and one counter
                                // slot holding 5.
                                for (int i = 0; i < iprofTypeIDAndCounterRawRecord.length; i += 2) {
                                    var iprofTypeID = (int) iprofTypeIDAndCounterRawRecord[i];
                                    var typeID = globalIDMapper.convertToGlobalTypeID(content, iprofTypeID);
                                    if (typeID == null || !(typeID > 0)) {
                                        numOfUnmatchedEntries++;
                                    } else {
                                        types.add(typeID);
                                    }
                                }
                                // The reserver and the extractor both recompute the filtered
                                // counts from the raw record. Because the loop above already
                                // mapped every type name, the recomputation sees the same IDs and
                                // yields the same length.
                                return new CommonInstrumentationData.VirtualCallPayload(listToIntArray(types));
                            }, it -> instrumentationData.reserveUniqueCounterIDSlots(extractMappedCounterValues(content, it).length),
                            it -> extractMappedCounterValues(content, it));
        }

        /**
         * Takes the counts of the pairs whose type maps to a positive global ID.
         */
        private long[] extractMappedCounterValues(IprofContent content, long[] rawRecord) {
            // Called twice per record, once to size the reservation and once for the values,
            // repeating the same lookups each time. A type ID unknown to the iprof logs a warning
            // on each call.
            var counts = new ArrayList<Long>();
            for (int i = 0; i < rawRecord.length; i += 2) {
                var typeID = globalIDMapper.convertToGlobalTypeID(content, (int) rawRecord[i]);
                if (typeID != null && typeID > 0) {
                    counts.add(rawRecord[i + 1]);
                }
            }
            return counts.stream().mapToLong(Long::longValue).toArray();
        }

        /**
         * Order is preserved, which keeps the payload's type positions aligned with the counter
         * slots.
         */
        private static int[] listToIntArray(List<Integer> types) {
            var typeArray = new int[types.size()];
            for (var i = 0; i < types.size(); i++) {
                typeArray[i] = types.get(i);
            }
            return typeArray;
        }

        private void addConditionalCounts(IprofContent content) {
            addCounters(content, "conditionalProfiles", (it) -> {
                // Records are triples: the first two values go into the SwitchPayload and the
                // third is the counter. For example, [7, 50, 120, 9, 50, 30] yields values [7, 9],
                // totalProbs [50, 50] and counters [120, 30], and reserves two slots.
                if (it.length % 3 != 0) {
                    LogUtils.warning("Conditional profiles has corrupted records: " + Arrays.toString(it));
                    return null;
                }
                var values = new int[it.length / 3];
                var totalProbs = new int[it.length / 3];
                for (int i = 0; i < it.length; i += 3) {
                    // The int casts keep only the low 32 bits of each long.
                    values[i / 3] = (int) it[i];
                    totalProbs[i / 3] = (int) it[i + 1];
                }
                return new CommonInstrumentationData.SwitchPayload(values, totalProbs);
            }, it -> instrumentationData.reserveUniqueCounterIDSlots(it.length / 3), it -> {
                var counters = new long[it.length / 3];
                for (int i = 0; i < it.length; i += 3) {
                    counters[i / 3] = it[i + 2];
                }
                return counters;
            });
        }

        /**
         * Every raw value is a counter: the payload carries no data, one slot is reserved per
         * value and the record is added as is.
         */
        private void addCallCounts(IprofContent content) {
            addCounters(content, "callCountProfiles", it -> new CommonInstrumentationData.MethodEntryPayload(), it -> instrumentationData
                            .reserveUniqueCounterIDSlots(it.length), it -> it);
        }

        /**
         * Add the profiling data to the collection data.
         * <p/>
         * Each CallingContext is first fully mapped to global IDs. If that was unsuccessful, the
         * CallingContext is simply dropped. Otherwise, it is inserted into the calling context
         * forest and its counters are added to the storage.
         *
         * @param counterReserver reserves the counter in the log-based file
         * @param counterExtractor extracts the counters from the intermediate long array.
         */
        private void addCounters(IprofContent content,
                        String fieldName,
                        Function<long[], CallingContextForest.Payload> toPayload,
                        Function<long[], Integer> counterReserver,
                        Function<long[], long[]> counterExtractor) {
            var counterMap = (Map<CallingContext, long[]>) content.content().get(fieldName);
            if (counterMap == null) {
                return;
            }
            if (!counterMap.isEmpty()) {
                recordedProfileCategories.add(fieldName);
            }
            for (var entry : counterMap.entrySet()) {
                // Conversion already counts the context in numOfEntries and, on failure, in
                // numOfUnmatchedEntries, so a dropped context needs no counting here.
                var context = globalIDMapper.convertToGlobalCallingContext(content, entry.getKey());
                if (context == null) {
                    continue;
                }
                var rawRecord = entry.getValue();

                var payload = toPayload.apply(rawRecord);
                // A null payload marks a corrupted record, which is skipped before any slots are
                // reserved.
                if (payload == null) {
                    continue;
                }
                // counterReserver runs lazily from the supplier. Its slot count must equal the
                // length counterExtractor returns for the same record, since counters are written
                // at consecutive word offsets from baseIndex.
                var baseIndex = metadataBuilder.addIfAbsent(context, payload, () -> counterReserver.apply(rawRecord));

                var counters = counterExtractor.apply(rawRecord);
                for (int i = 0; i < counters.length; ++i) {
                    // The offset is in bytes: if the counter word is 8 bytes, counter 2 sits 16
                    // bytes after baseIndex.
                    var byteOffset = instrumentationData.storage().counterWordSize().byteCount() * i;

                    // Adding to the stored value instead of overwriting merges the same context
                    // across iprofs; for example, 10 from one file plus 5 from another stores 15.
                    long current = instrumentationData.storage().readLong(instrumentationData.storage().stripID(), baseIndex, byteOffset);
                    instrumentationData.storage().sideEffectFreeWriteLong(instrumentationData.storage().stripID(),
                                    baseIndex, byteOffset, current + counters[i]);
                }
            }
        }

        /**
         * Renders the dropped context callee-first with iprof-local names as Type#method:bci, each
         * position followed by '<', and marks with '?' the position whose method is the exact
         * object carried by the exception; for example, A#foo:3<B#bar:10?<.
         */
        private void logCallingContext(IprofContent content, CallingContext context, IprofMappingException e) {
            if (!printDroppedContexts) {
                return;
            }
            var sb = new StringBuilder();
            context.traverseFromCallee((CodePosition cp) -> {
                var methodID = cp.methodID();
                var method = content.idToProfilingMethod().get(methodID);
                // The first signature entry is used as the iprof ID of the declaring type.
                var typeID = method.signature()[0];
                var type = content.idToProfilingType().get(typeID);
                sb.append(type.name()).append("#").append(method.name()).append(":").append(cp.bci());

                // Reference comparison works because both the exception and this lookup take the
                // method from the same content map.
                if (method == e.getMethod()) {
                    sb.append("?");
                }

                sb.append("<");
            });

            LogUtils.warning("[PGO] Dropping calling-context for (Method marked with ? caused %s) %s.".formatted(e.getMessage(), sb));
        }

        /**
         * Methods whose signature contains a type that does not map to a positive global ID, or
         * whose name and signature have no global ID, are silently left out of the metadata.
         */
        private void addMethods(IprofContent content) {
            for (var method : content.idToProfilingMethod().values()) {
                var globalMethod = globalIDMapper.convertToGlobalProfilingMethod(content, method);
                if (globalMethod != null) {
                    metadataBuilder.add(globalMethod);
                }
            }
        }

        /**
         * Both mappers here always return an ID, so every iprof type is added. With the analysis
         * mapper, a name outside the universe gets a non-positive ID and a placeholder
         * ProfilingType.
         */
        private void addTypes(IprofContent content) {
            for (var type : content.idToProfilingType().values()) {
                var globalID = globalIDMapper.mapTypeNameToGlobalID(type.name());
                if (globalID != null) {
                    metadataBuilder.add(globalIDMapper.mapGlobalIDToProfilingType(globalID));
                }
            }
        }

        /**
         * Processes iprofs in list order, which with the default mapper also fixes which global
         * IDs are handed out. The unmatched and total entry counts are reported before the
         * metadata is built.
         */
        public PGOData build() {
            for (var iprofContent : iprofs) {
                processIprofContent(iprofContent);
            }

            if (unmatchedEntriesConsumer != null) {
                unmatchedEntriesConsumer.accept(numOfUnmatchedEntries, numOfEntries);
            }
            return new PGOData(metadataBuilder.build(), instrumentationData, samplingData, source, recordedProfileCategories);
        }

        /**
         * Must be called before build whenever setUniverseTypesAndMethods is used and an iprof
         * type may be missing from the universe, because the analysis mapper writes into this map.
         */
        public Builder trackUnmatchedTypes(Map<Integer, UnresolvedJavaType> unresolvedJavaTypeMap) {
            this.unresolvedJavaTypeMap = unresolvedJavaTypeMap;
            return this;
        }

        /**
         * Reserves one slot per (type ID, count) pair, so a record of length 6 reserves 3.
         */
        private Integer reserveUniqueCounterIDSlotsBasedOnTypeIDAndCountRecord(long[] rawRecord) {
            var rawRecordsCount = rawRecord.length / 2;
            return instrumentationData.reserveUniqueCounterIDSlots(rawRecordsCount);
        }

        /**
         * Keeps the count from each pair: [4, 10, 9, 2] gives [10, 2].
         */
        private static long[] extractCounterValuesFromTypeIDAndCounterRecord(long[] iprofTypeIDAndCounterRawRecord) {
            var result = new long[iprofTypeIDAndCounterRawRecord.length / 2];
            for (int i = 0; i < iprofTypeIDAndCounterRawRecord.length; i += 2) {
                result[i / 2] = iprofTypeIDAndCounterRawRecord[i + 1];
            }
            return result;
        }

        /**
         * Translates iprof-local IDs by name, so the same type name or method name-and-signature
         * gets the same global ID across iprofs; subclasses decide how IDs are produced. Being an
         * inner class lets the conversions update the Builder's entry counters and call
         * logCallingContext.
         */
        private abstract class GlobalIDMapper {

            protected final Map<String, Integer> typeNamesToGlobalIDs;
            protected final Map<MethodNameAndSignature, Integer> methodNameAndSignatureToGlobalID;
            protected final Map<Integer, ProfilingType> globalIDToProfilingType;
            protected final Map<Integer, ProfilingMethod> globalIDToProfilingMethod;

            protected GlobalIDMapper() {
                typeNamesToGlobalIDs = new HashMap<>();
                methodNameAndSignatureToGlobalID = new HashMap<>();

                globalIDToProfilingType = new HashMap<>();
                globalIDToProfilingMethod = new HashMap<>();
            }

            /**
             * Create a global unique ID for each type.
             *
             * @return the global ID. Note that it's possible that this function return null.
             */
            abstract Integer mapTypeNameToGlobalID(String typeName);

            /**
             * Return the global representation of the type.
             */
            abstract ProfilingType mapGlobalIDToProfilingType(Integer globalID);

            /**
             * Create a global unique ID for each method.
             *
             * @return the global ID. Note that it's possible that this function return null.
             */
            abstract Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature nameAndSignature);

            /**
             * Return the global representation of the method.
             */
            abstract ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID);

            /**
             * Try to convert the profiling method to the global unique profiling method.
             *
             * @return null if it wasn't possible to convert it to the global unique method type.
             */
            private ProfilingMethod convertToGlobalProfilingMethod(IprofContent content, ProfilingMethod method) {
                // Every signature type is mapped first, because the global key combines the method
                // name with the global signature.
                var globalSignature = convertToGlobalMethodSignature(content, method);
                if (globalSignature == null) {
                    return null;
                }

                var globalMethodNameAndSignature = new MethodNameAndSignature(method.name(), globalSignature);
                var methodID = mapMethodNameAndSignatureToGlobalID(globalMethodNameAndSignature);
                if (methodID == null) {
                    return null;
                }

                return mapGlobalIDToProfilingMethod(methodID);
            }

            /**
             * Looks the ID up in this content's own type table; an ID missing there is logged and
             * yields null.
             */
            private Integer convertToGlobalTypeID(IprofContent content, int globalID) {
                var type = content.idToProfilingType().get(globalID);
                if (type == null) {
                    LogUtils.warning("Unable to convert iprof type with id " + globalID + " to global type.");
                    return null;
                }
                return mapTypeNameToGlobalID(type.name());
            }

            /**
             * The whole signature fails on the first type that is unknown or maps to a
             * non-positive ID, so a method touching a type outside the analysis universe cannot be
             * mapped.
             */
            private int[] convertToGlobalMethodSignature(IprofContent content, ProfilingMethod method) {
                var signature = new int[method.signature().length];
                for (int i = 0; i < method.signature().length; ++i) {
                    var globalType = convertToGlobalTypeID(content, method.signature()[i]);
                    if (globalType != null && globalType > 0) {
                        signature[i] = globalType;
                    } else {
                        return null;
                    }
                }
                return signature;
            }

            /**
             * Counts every attempt in numOfEntries. An IprofMappingException thrown while mapping
             * any position aborts the whole context, which is then counted as unmatched,
             * optionally logged and returned as null.
             */
            private CallingContext convertToGlobalCallingContext(IprofContent content, CallingContext context) {
                numOfEntries++;
                try {
                    var sanitizedPoints = new ArrayList<CodePosition>();
                    // Positions are collected callee-first, in the order traverseFromCallee visits
                    // them, and passed in that order to CallingContext.create.
                    context.traverseFromCallee(it -> {
                        sanitizedPoints.add(globalCodePosition(content, it));
                    });
                    return CallingContext.create(sanitizedPoints);
                } catch (IprofMappingException e) {
                    numOfUnmatchedEntries++;
                    logCallingContext(content, context, e);
                    return null;
                }
            }

            /**
             * Keeps the bci and swaps the iprof method ID for the global one. An unmappable method
             * throws UnmappedIDException, named after its declaring type (the first signature
             * entry).
             */
            protected CodePosition globalCodePosition(IprofContent content, CodePosition callingSite) {
                var methodID = callingSite.methodID();

                var method = content.idToProfilingMethod().get(methodID);
                var globalMethod = convertToGlobalProfilingMethod(content, method);
                if (globalMethod == null) {
                    var typeID = method.signature()[0];
                    var type = content.idToProfilingType().get(typeID);
                    throw new UnmappedIDException(type, method);
                }

                return new CodePosition(globalMethod.id(), callingSite.bci());
            }
        }

        /**
         * Maps only onto IDs from the analysis universe. Method lookups never create entries,
         * while unknown type names receive non-positive IDs so they can still be recorded as
         * unresolved types.
         */
        private final class AnalysisGlobalIDMapper extends GlobalIDMapper {

            private final Map<Integer, AnalysisType> globalIDToAnalysisType;
            private final Map<Integer, AnalysisMethod> globalIDToAnalysisMethod;

            AnalysisGlobalIDMapper(Collection<AnalysisType> analysisTypes,
                            Collection<AnalysisMethod> analysisMethods,
                            Map<Integer, AnalysisType> globalIDToAnalysisType,
                            Map<Integer, AnalysisMethod> globalIDToAnalysisMethod) {
                this.globalIDToAnalysisType = globalIDToAnalysisType;
                this.globalIDToAnalysisMethod = globalIDToAnalysisMethod;
                populateGlobalIDMaps(analysisTypes, analysisMethods);
            }

            /**
             * Populates the maps with non-negative IDs from the {@link AnalysisType} and
             * {@link AnalysisMethod}.
             *
             * @param analysisTypes the analysis types to be added to the maps.
             * @param analysisMethods the analysis methods to be added to the maps.
             */
            private void populateGlobalIDMaps(Collection<AnalysisType> analysisTypes,
                            Collection<AnalysisMethod> analysisMethods) {
                // Types are keyed by toClassName(), so iprof type names are matched against that
                // form. The caller's globalIDToAnalysisType map is filled alongside.
                for (var type : analysisTypes) {
                    var typeID = type.getId();
                    typeNamesToGlobalIDs.put(type.toClassName(), typeID);
                    globalIDToProfilingType.put(typeID, new ProfilingType(typeID, type.toClassName()));
                    globalIDToAnalysisType.put(typeID, type);
                }
                // Keys are built from the ProfilingMethod made for each AnalysisMethod. A lookup
                // from an iprof method succeeds only when its name and global signature equal such
                // a key exactly.
                for (var method : analysisMethods) {
                    var profilingMethod = new ProfilingMethod(method);
                    globalIDToProfilingMethod.put(method.getId(), profilingMethod);
                    methodNameAndSignatureToGlobalID.put(new MethodNameAndSignature(profilingMethod.name(), profilingMethod.signature()), method.getId());

                    globalIDToAnalysisMethod.put(method.getId(), method);
                }
            }

            /**
             * A plain lookup, so a method absent from the universe yields null and its contexts
             * are dropped.
             */
            @Override
            public Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature nameAndSignature) {
                return methodNameAndSignatureToGlobalID.get(nameAndSignature);
            }

            @Override
            public ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID) {
                return globalIDToProfilingMethod.get(globalID);
            }

            @Override
            protected CodePosition globalCodePosition(IprofContent content, CodePosition callingSite) {
                var codePosition = super.globalCodePosition(content, callingSite);

                // This lookup is non-null because every method ID this mapper returns came from
                // populateGlobalIDMaps, which filled globalIDToAnalysisMethod under the same ID.
                var hostedMethod = globalIDToAnalysisMethod.get(codePosition.methodID());
                var max = hostedMethod.getCodeSize();

                // A code size of 0 disables the check; otherwise the bci must be below it. For
                // example, with code size 40, bci 39 passes and 40 throws.
                if (max > 0 && codePosition.bci() >= max) {
                    var method = content.idToProfilingMethod().get(callingSite.methodID());
                    var typeID = method.signature()[0];
                    var type = content.idToProfilingType().get(typeID);
                    throw new BCITooLargeException(type, method, codePosition.bci(), max);
                }

                return codePosition;
            }

            @Override
            public Integer mapTypeNameToGlobalID(String name) {
                // New names get IDs counting down from the current table size. With 500 universe
                // types, the first unknown name gets -500 and the next -501, which keeps them
                // apart from the non-negative universe IDs; callers treat only positive IDs as
                // matched.
                return typeNamesToGlobalIDs.computeIfAbsent(name, it -> {
                    var id = -1 * typeNamesToGlobalIDs.size();
                    globalIDToProfilingType.put(id, new ProfilingType(id, name));

                    // A ';' is appended to the name before the UnresolvedJavaType is created.
                    Builder.this.unresolvedJavaTypeMap.put(id, UnresolvedJavaType.create(name + ";"));

                    return id;
                });
            }

            @Override
            public ProfilingType mapGlobalIDToProfilingType(Integer globalID) {
                return globalIDToProfilingType.get(globalID);
            }
        }

        /**
         * Used when no universe is given. Each new type name and each new name-and-signature pair
         * receives the next ID from its own counter starting at 1, so IDs are positive and mapping
         * does not fail; the IDs depend on the order in which names are first seen.
         */
        private final class NativeImageConfigureGlobalIDMapper extends GlobalIDMapper {

            /**
             * The counter of the global type id.
             */
            int globalTypeIDCounter = 1;
            /**
             * The counter of the global method id.
             */
            int globalMethodIDCCounter = 1;

            @Override
            Integer mapTypeNameToGlobalID(String typeName) {
                // A repeated name returns its first ID; for example, types A, B, A get 1, 2, 1.
                return typeNamesToGlobalIDs.computeIfAbsent(typeName, k -> {
                    var typeID = globalTypeIDCounter++;
                    var type = new ProfilingType(typeID, typeName);

                    globalIDToProfilingType.put(typeID, type);
                    return typeID;
                });
            }

            @Override
            ProfilingType mapGlobalIDToProfilingType(Integer globalID) {
                return globalIDToProfilingType.get(globalID);
            }

            @Override
            Integer mapMethodNameAndSignatureToGlobalID(MethodNameAndSignature nameAndSignature) {
                return methodNameAndSignatureToGlobalID.computeIfAbsent(nameAndSignature, nas -> {
                    var methodID = globalMethodIDCCounter++;
                    globalIDToProfilingMethod.put(methodID, new ProfilingMethod(methodID, nameAndSignature.name(), nameAndSignature.signature()));
                    return methodID;
                });
            }

            @Override
            ProfilingMethod mapGlobalIDToProfilingMethod(Integer globalID) {
                return globalIDToProfilingMethod.get(globalID);
            }
        }
    }

    /**
     * Serves as a hash key, so equality compares signature contents. The default record equals
     * would compare the array references and miss freshly built signatures.
     */
    private record MethodNameAndSignature(String name, int[] signature) {

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            var that = (MethodNameAndSignature) o;
            return Objects.equals(name, that.name) && Arrays.equals(signature, that.signature);
        }

        @Override
        public int hashCode() {
            // Objects.hash over one field gives 31 plus the name's hash; the signature's content
            // hash is mixed in the same way, consistent with equals.
            var result = Objects.hash(name);
            result = 31 * result + Arrays.hashCode(signature);
            return result;
        }
    }

    /**
     * Unchecked, so it can leave the lambda passed to traverseFromCallee and be caught in
     * convertToGlobalCallingContext. The iprof method it carries lets logCallingContext mark the
     * failing position.
     */
    private static abstract class IprofMappingException extends RuntimeException {

        @Serial private static final long serialVersionUID = 1L;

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
     * Thrown when a code position's method cannot be given a global ID.
     */
    private static final class UnmappedIDException extends IprofMappingException {

        UnmappedIDException(ProfilingType type, ProfilingMethod method) {
            super(String.format("Unknown method %s#%s", type.name(), method.name()), method);
        }
    }

    /**
     * Thrown only by the analysis mapper, when a bci lies at or beyond the universe method's code
     * size.
     */
    private static final class BCITooLargeException extends IprofMappingException {

        @Serial private static final long serialVersionUID = 1L;

        BCITooLargeException(ProfilingType type, ProfilingMethod method, int bci, int max) {
            super(String.format("BCI of %d for %s#%s is larger than the size of the method in the Universe (%d)", bci, type.name(), method.name(), max), method);
        }
    }
}
