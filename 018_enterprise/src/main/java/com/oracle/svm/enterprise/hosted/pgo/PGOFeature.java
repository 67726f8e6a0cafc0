/*
 * Loads one or more recorded profiles when the pgo option is set and turns them into lookup tables
 * the compiler can query by resolved analysis types and methods. At registration each listed file
 * is read, gunzipped if its first bytes say so, parsed as JSON and version-checked. After analysis
 * each profile's numeric type and method ids are matched by name and signature against reachable
 * types and methods, points whose call context cannot be fully resolved are dropped, and repeated
 * contexts inside one profile are summed. The per-profile tables are then grouped by key into
 * lists and published as the PgoProfileAggregator singleton; after compilation the
 * inaccurate-profile report is optionally written and both singletons are cleared, and after image
 * write lookup statistics are printed or a minimum hit count is enforced.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.ConditionalProfilingPoint;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles.MethodEntry;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles.PointEntry;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles.ProfileEntry;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles.TypeEntry;
import com.oracle.graal.enterprise.instrumentation.InstrumentationNodeFactory;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.core.util.UserError;
import org.graalvm.util.json.JSONParser;
import org.graalvm.util.json.JSONParserException;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.hosted.phases.HostedPolicyFactory;
import com.oracle.svm.hosted.FeatureImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import jdk.vm.ci.meta.JavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class PGOFeature implements Feature {

    /**
     * Hosted options for profile use; several of them override other compiler options from their
     * update hooks, so setting one can change options that were not named on the command line.
     */
    public static class PgoProfileOptions {
        /**
         * File read by afterRegistration when pgo is given without any path.
         */
        static final String defaultProfileFileName = "default" + ProfileDumper.PROFILES_DUMP_FILE_EXTENSION;
        static final String verificationLogFileName = "pgoVerification.log";

        /**
         * Paths may come from several occurrences of the option and as comma-separated lists;
         * afterRegistration flattens them on commas.
         */
        @APIOption(name = "pgo", kind = APIOption.APIOptionKind.Paths, defaultValue = defaultProfileFileName)
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ProfilesUse = new HostedOptionKey<LocatableMultiOptionValue.Strings>(new LocatableMultiOptionValue.Strings()) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object newValue) {
                // Giving a profile forces priority inlining and node source positions on, keeps
                // never-executed code, and turns on context sensitivity, whose own hook then
                // disables the graph cache.
                super.update(values, newValue);
                DebugOptions.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);
                GraalOptions.RemoveNeverExecutedCode.update(values, false);
                EnablePGOContextSensitivity.update(values, true);
            }
        };

        /**
         * Minimum number of exact lookups checked in afterImageWrite; it is only enforced when set
         * explicitly, so the default of 0 never aborts a build.
         */
        static final HostedOptionKey<Integer> ProfilingPointRequiredHitCount = new HostedOptionKey<>(0);

        // PRINT PROFILES STATISTICS
        static final HostedOptionKey<Boolean> PrintPGOStatistics = new HostedOptionKey<>(false);

        public static final HostedOptionKey<Boolean> EnablePGOContextSensitivity = new HostedOptionKey<Boolean>(true) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Only a true value touches the graph cache; setting false leaves UseGraphCache as
                // it was.
                if (newValue) {
                    PriorityInlineOptions.HotCompilationOptions.UseGraphCache.update(values, false);
                }
            }
        };

        public static final HostedOptionKey<Boolean> VerifyPGOProfiles = new HostedOptionKey<>(false);
        static final HostedOptionKey<String> VerificationDumpFile = new HostedOptionKey<>(verificationLogFileName);
        static final HostedOptionKey<Integer> AllowedNumberOfInaccurateProfiles = new HostedOptionKey<>(30);

        static final HostedOptionKey<Boolean> InlineAllExplored = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // True selects HostedPolicyFactory as the priority inlining policy by class name;
                // false resets the policy name to an empty string.
                if (newValue) {
                    PriorityInlineOptions.HotCompilationOptions.PriorityInliningPolicy.update(values, HostedPolicyFactory.class.getName());
                } else {
                    PriorityInlineOptions.HotCompilationOptions.PriorityInliningPolicy.update(values, "");
                }
            }
        };
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // The feature and every callback below are active only when pgo was given on the command
        // line.
        return PgoProfileOptions.ProfilesUse.hasBeenSet();
    }

    /**
     * One parsed profile per path, in option order; filled in afterRegistration and consumed in
     * afterAnalysis.
     */
    private List<PGOProfiles> pgoProfilesList = new ArrayList<>();

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Holds because setting ProfilesUse, the only way this feature is enabled, also sets
        // AOTPriorityInline to true in its update hook.
        assert DebugOptions.AOTPriorityInline.getValue();
        List<String> pgoProfilePathList = OptionUtils.flatten(",", PgoProfileOptions.ProfilesUse.getValue());
        // An empty option value, such as a bare pgo flag, falls back to the default file name,
        // opened as a relative path.
        if (pgoProfilePathList.isEmpty()) {
            pgoProfilePathList = Collections.singletonList(PgoProfileOptions.defaultProfileFileName);
        }
        // Each file is parsed eagerly; any unreadable or malformed one aborts the build from
        // loadProfile.
        pgoProfilePathList.forEach(profilePath -> pgoProfilesList.add(loadProfile(profilePath)));
    }

    /**
     * One profile's data after resolving its ids: contexts are lists of MethodKey, hotness and
     * conditional counters stay raw long arrays, invoke points map observed types to counts, and
     * monitor counts are keyed by type alone with no context.
     */
    static class ProfileLookupTables {
        Map<Integer, AnalysisType> typesById;
        Map<Integer, AnalysisMethod> methodsById;
        Map<List<MethodKey>, long[]> contextHotnessPoints;
        Map<List<MethodKey>, long[]> contextConditionalPoints;
        Map<List<MethodKey>, Map<AnalysisType, Long>> invokePoints;

        Map<AnalysisType, Long> monitorPoints;

        ProfileLookupTables(Map<Integer, AnalysisType> typesById,
                            Map<Integer, AnalysisMethod> methodsById,
                            Map<List<MethodKey>, long[]> contextHotnessPoints,
                            Map<List<MethodKey>, long[]> contextConditionalPoints,
                            Map<List<MethodKey>, Map<AnalysisType, Long>> invokePoints,
                            Map<AnalysisType, Long> monitorPoints) {
            this.typesById = typesById;
            this.methodsById = methodsById;
            this.contextHotnessPoints = contextHotnessPoints;
            this.contextConditionalPoints = contextConditionalPoints;
            this.invokePoints = invokePoints;
            this.monitorPoints = monitorPoints;
        }
    }


    /**
     * Builds a context-to-counters map for one profile, skipping points whose context has an
     * unresolved method. The first entry for a context stores the parsed array itself; a later
     * entry with an equal context list is summed into a new array by computeIfPresent, after which
     * putIfAbsent does nothing.
     */
    private static Map<List<MethodKey>, long[]> setPoints(PointEntry[] points, Map<Integer, AnalysisMethod> methodsById) {
        Map<List<MethodKey>, long[]> counters = new HashMap<>();
        for (PointEntry entry : points) {
            List<MethodKey> ctx = createContext(entry.methodBciList, methodsById);
            if (ctx != null) {
                counters.computeIfPresent(ctx, (k, v) -> aggregateHotnessOrConditionalProfiles(v, entry.records));
                counters.putIfAbsent(ctx, entry.records);
            }
        }
        return counters;
    }

    private static long[] aggregateHotnessOrConditionalProfiles(long[] mapCounters, long[] records) {
        // A one-element array is a plain hotness counter, so [5] followed by [3] gives [8]. Longer
        // arrays go through ConditionalProfilingPoint.sumCounters; the result is read back from a
        // clone, so the later entry's parsed records array itself is not what gets returned.
        if (mapCounters.length == 1) {
            assert records.length == 1;
            return new long[]{mapCounters[0] + records[0]};
        } else {
            assert records.length > 1;
            long[] recordsCopy = records.clone();
            ConditionalProfilingPoint.sumCounters(recordsCopy, mapCounters);
            return recordsCopy;
        }
    }

    /**
     * Same insert-or-merge scheme as setPoints, but each point's flat records are first turned
     * into a type-to-count map and repeated contexts are merged per type.
     */
    private static Map<List<MethodKey>, Map<AnalysisType, Long>> setInvokePoints(PointEntry[] invokePoints, Map<Integer, AnalysisMethod> methodsById, Map<Integer, AnalysisType> typesById) {
        Map<List<MethodKey>, Map<AnalysisType, Long>> invokeProfiles = new HashMap<>();
        for (PointEntry entry : invokePoints) {
            List<MethodKey> ctx = createContext(entry.methodBciList, methodsById);
            if (ctx != null) {
                Map<AnalysisType, Long> invokeOccurrencesMap = processInvokeOccurrences(entry.records, typesById);
                // Argument order matters: the freshly built map receives the stored counts and
                // becomes the new value, so stored {A=4} and new {A=1, B=2} give {A=5, B=2}.
                invokeProfiles.computeIfPresent(ctx, (k, v) -> mergeTypeProfiles(invokeOccurrencesMap, v));
                invokeProfiles.putIfAbsent(ctx, invokeOccurrencesMap);
            }
        }
        return invokeProfiles;
    }

    /**
     * Mutates and returns its first argument, adding every count of the second; types present only
     * in the second are copied over unchanged.
     */
    private static Map<AnalysisType, Long> mergeTypeProfiles(Map<AnalysisType, Long> mapCounters, Map<AnalysisType, Long> records) {
        records.forEach((recordType, recordCount) -> {
            mapCounters.computeIfPresent(recordType, (analysisType, prevCount) -> prevCount + recordCount);
            mapCounters.putIfAbsent(recordType, recordCount);
        });
        return mapCounters;
    }

    /**
     * Records are laid out as id, count pairs: [7, 100, 9, 3] yields {T7=100, T9=3}, and a pair
     * whose id has no resolved type is dropped. A repeated id within one array keeps only its last
     * count.
     */
    private static Map<AnalysisType, Long> processInvokeOccurrences(long[] invokePointOccurrences, Map<Integer, AnalysisType> typesById) {
        Map<AnalysisType, Long> filteredOccurrences = new HashMap<>();
        for (int i = 0; i < invokePointOccurrences.length; i += 2) {
            // Ids are stored as longs in the array and narrowed to int to match the typesById
            // keys.
            Integer invokeOccurrenceTypeId = (int) invokePointOccurrences[i];
            long occurrenceCount = invokePointOccurrences[i + 1];
            AnalysisType occurrenceType = typesById.get(invokeOccurrenceTypeId);
            if (occurrenceType != null) {
                filteredOccurrences.put(occurrenceType, occurrenceCount);
            }
        }
        return filteredOccurrences;
    }

    /**
     * Same id, count pair layout as invoke records, but the result is a single map for the whole
     * profile rather than one per context.
     */
    private static Map<AnalysisType, Long> processMonitorsPoint(ProfileEntry monitorsProfile, Map<Integer, AnalysisType> typesById) {
        Map<AnalysisType, Long> monitorEnters = new HashMap<>();
        for (int i = 0; i < monitorsProfile.records.length; i += 2) {
            Integer invokeOccurrenceTypeId = (int) monitorsProfile.records[i];
            long occurrenceCount = monitorsProfile.records[i + 1];
            AnalysisType monitorType = typesById.get(invokeOccurrenceTypeId);
            if (monitorType != null) {
                monitorEnters.put(monitorType, occurrenceCount);
            }
        }
        return monitorEnters;
    }

    /**
     * Turns an encoded context string into MethodKeys, one per entry and in string order; each
     * entry's first number is looked up as a method id and the second is passed to MethodKey.of.
     * Returns null, not a partial list, as soon as any method id is unresolved, which makes every
     * caller drop the whole point.
     */
    private static List<MethodKey> createContext(String methodBciList, Map<Integer, AnalysisMethod> methodsById) {
        List<MethodKey> ctx = new ArrayList<>();
        String[] points = InstrumentationNodeFactory.splitContextEntries(methodBciList);
        for (String point : points) {
            Pair<Integer, Integer> parsedPoint = InstrumentationNodeFactory.parseContextEntry(point);
            AnalysisMethod contextMethod = methodsById.get(parsedPoint.getLeft());
            if (contextMethod == null) {
                return null;
            }
            ctx.add(MethodKey.of(contextMethod, parsedPoint.getRight()));
        }
        return ctx;
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // Registered before the lookup tables are built; afterCompilation reads and clears it.
        ImageSingletons.add(InaccurateProfileReport.class, new InaccurateProfileReport());

        // Only reachable types can be matched by profile type names; toMap throws
        // IllegalStateException if two reachable types share a class name.
        Map<String, AnalysisType> typesByName = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse().getTypes().stream()
                .filter(AnalysisType::isReachable)
                .collect(Collectors.toList())
                .stream()
                .collect(Collectors.toMap(JavaType::toClassName, Function.identity()));


        List<ProfileLookupTables> profileLookupTables = new ArrayList<>();
        for (PGOProfiles profiles : pgoProfilesList) {
            // Entries are keyed by their ids from this file, and a repeated id makes toMap throw;
            // each profile is resolved with its own maps, so ids are never looked up across files.
            Map<Integer, TypeEntry> typeIdToEntry = profiles.types.stream().collect(Collectors.toMap(TypeEntry::getID, t -> t));
            Map<Integer, MethodEntry> methodIdToEntry = profiles.methods.stream().collect(Collectors.toMap(MethodEntry::getID, m -> m));

            Map<Integer, AnalysisType> typesById = unpackTypes(new ArrayList<>(typeIdToEntry.values()), typesByName);
            // Methods are resolved after types because their signatures refer to type ids.
            Map<Integer, AnalysisMethod> methodsById = unpackMethods(new ArrayList<>(methodIdToEntry.values()), typesById, access);

            // Keys are MethodKey lists rather than file ids, so the same context in two files
            // lines up after resolution even if the files numbered their methods differently.
            Map<List<MethodKey>, long[]> contextHotnessPoints = setPoints(profiles.hotnessPoints, methodsById);
            Map<List<MethodKey>, long[]> contextConditionalPoints = setPoints(profiles.conditionalPoints, methodsById);
            Map<List<MethodKey>, Map<AnalysisType, Long>> invokePoints = setInvokePoints(profiles.invokePoints, methodsById, typesById);
            Map<AnalysisType, Long> monitorPoints = processMonitorsPoint(profiles.monitorsProfile, typesById);

            profileLookupTables.add(new ProfileLookupTables(typesById, methodsById, contextHotnessPoints, contextConditionalPoints, invokePoints, monitorPoints));
        }

        mergeProfiles(profileLookupTables);

    }

    /**
     * Concatenates every profile's entries per kind and groups them by key, so a context present
     * in k profiles ends up with a list of k values in profile order; duplicates within one
     * profile were already summed earlier.
     */
    private static void mergeProfiles(List<ProfileLookupTables> profileLookupTables) {
        // merge multiple profiles into a single profile
        Stream<Map.Entry<List<MethodKey>, long[]>> hotness = Stream.empty();
        Stream<Map.Entry<List<MethodKey>, long[]>> conditional = Stream.empty();
        Stream<Map.Entry<List<MethodKey>, Map<AnalysisType, Long>>> invoke = Stream.empty();
        Stream<Map.Entry<AnalysisType, Long>> monitor = Stream.empty();

        for(ProfileLookupTables profileLookupTablesEntry : profileLookupTables) {
            hotness = Stream.concat(hotness, profileLookupTablesEntry.contextHotnessPoints.entrySet().stream());
            conditional = Stream.concat(conditional, profileLookupTablesEntry.contextConditionalPoints.entrySet().stream());
            invoke = Stream.concat(invoke, profileLookupTablesEntry.invokePoints.entrySet().stream());
            monitor = Stream.concat(monitor, profileLookupTablesEntry.monitorPoints.entrySet().stream());
        }

        ImageSingletons.add(PgoProfileAggregator.class, new PgoProfileAggregator(
                mergePoints(hotness),
                mergePoints(conditional),
                mergeInvokePoints(invoke),
                mergeMonitorEnterPoints(monitor)));
    }

    /**
     * Keeps one array per contributing profile instead of summing, e.g. a context with [8] in the
     * first file and [2] in the second maps to [[8], [2]].
     */
    private static Map<List<MethodKey>, List<long[]>> mergePoints(Stream<Map.Entry<List<MethodKey>, long[]>> points) {
        return points.collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(
                                Map.Entry::getValue,
                                Collectors.toList()
                        )
                    )
                );
    }

    private static Map<List<MethodKey>, List<Map<AnalysisType, Long>>> mergeInvokePoints(Stream<Map.Entry<List<MethodKey>, Map<AnalysisType, Long>>> points) {
        return points.collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(
                                Map.Entry::getValue,
                                Collectors.toList()
                        )
                )
        );
    }

    /**
     * Each value list holds one count per profile in which the type appears; a profile without
     * that type adds no element.
     */
    private static Map<AnalysisType, List<Long>> mergeMonitorEnterPoints(Stream<Map.Entry<AnalysisType, Long>> points) {
        return points.collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(
                                Map.Entry::getValue,
                                Collectors.toList()
                        )
                )
        );
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Profile use requires the profiling feature to be registered as well.
        return Collections.singletonList(ProfilingFeature.class);
    }

    private static PGOProfiles loadProfile(String profilePath) {
        try {
            // Opens the file by path; readProfile reports its own errors under the same path.
            return readProfile(profilePath, new FileInputStream(profilePath));
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot load profile: " + profilePath + ". Verify that the file exists and has appropriate access rights.");
        } catch (JSONParserException e) {
            throw UserError.abort(e, "Malformed JSON in " + profilePath);
        }
    }

    /**
     * Parses a profile from any stream, gzip-compressed or not; the path is used only in error
     * messages. Aborts with a user error on I/O failure, a null parse result, an unknown version
     * or an outdated one.
     */
    public static PGOProfiles readProfile(String logicalProfilePath, InputStream inputStream) {
        PGOProfiles profiles;
        try {
            /*
             * Best effort detect GZip compressed files independently from their name.
             */
            PushbackInputStream pbis = new PushbackInputStream(inputStream, 2);
            int firstByte = pbis.read();
            int secondByte = pbis.read();
            // Pushed back in reverse order so that the next read returns the first byte again and
            // the parser sees the stream from its start.
            pbis.unread(secondByte);
            pbis.unread(firstByte);
            // The gzip magic number is 0x1f followed by 0x8b; any other start is read as plain
            // JSON text.
            InputStream pis = (secondByte == 0x8b && firstByte == 0x1f) ? new GZIPInputStream(pbis) : pbis;
            profiles = PGOProfiles.fromJson(new JSONParser(new InputStreamReader(pis)).parse());
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot load profile: %s. Verify that the file exists and has appropriate access rights.", logicalProfilePath);
        }

        if (profiles == null) {
            throw UserError.abort("The profiles file %s does not contain valid JSON. Please check the origin of this file.", logicalProfilePath);
        }
        if (profiles.unknownVersion()) {
            throw UserError.abort("Profiles from %s are outdated. Profiles version doesn't exist.", logicalProfilePath);
        }
        if (profiles.outdatedVersion()) {
            throw UserError.abort("Profiles from %s are outdated. File version %s is older that the latest version %s",
                    logicalProfilePath, profiles.version(), "0.2.0");
        }
        return profiles;
    }

    /**
     * Maps profile type ids to reachable analysis types by class name. A pair whose name is
     * unknown has a null right side and so equals Pair.createLeft of its id; the filter removes it
     * before toMap, which would throw on a null value.
     */
    private static Map<Integer, AnalysisType> unpackTypes(List<TypeEntry> typeEntries, Map<String, AnalysisType> typesByName) {
        return typeEntries.stream().map(t -> Pair.create(t.id, typesByName.get(t.typeName))).filter(p -> !p.equals(Pair.createLeft(p.getLeft()))).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Resolves profile method ids by declaring type, name and exact signature against invoked or
     * reachable methods; ids that match nothing are left out of the returned map.
     */
    private static Map<Integer, AnalysisMethod> unpackMethods(List<MethodEntry> methodEntries, Map<Integer, AnalysisType> typesById, AfterAnalysisAccess access) {
        Map<Pair<AnalysisType, String>, List<AnalysisMethod>> analysisMethodsByName = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse().getMethods().stream()
                .filter(m -> m.isInvoked() || m.isReachable())
                .collect(Collectors.groupingBy(m -> Pair.create(m.getDeclaringClass(), m.getName())));
        Map<Integer, Optional<AnalysisMethod>> analysisMethodsById = methodEntries.stream()
                .collect(Collectors.toMap(e -> e.id, e -> {
                    // Signature layout: index 0 is the declaring type id, index 1 the return type
                    // id, and the rest are parameter type ids, so [4, 1, 9, 9] means a method on
                    // type 4 returning type 1 with two parameters of type 9.
                    AnalysisType declaringClass = typesById.get(e.signature[0]);
                    if (declaringClass == null) {
                        return Optional.empty();
                    }
                    List<AnalysisMethod> matchedMethods = analysisMethodsByName.get(Pair.create(declaringClass, e.methodName));
                    if (matchedMethods == null) {
                        return Optional.empty();
                    }
                    // If the return type id did not resolve this is null, no candidate's return
                    // type equals it, and the method stays unresolved.
                    AnalysisType returnType = typesById.get(e.signature[1]);
                    int expectedParameterCount = e.signature.length - 2;
                    // Overloads share a name key, so candidates are scanned and the first one with
                    // equal return type, parameter count and parameter types is taken.
                    for (AnalysisMethod analysisMethod : matchedMethods) {
                        if (analysisMethod.getSignature().getReturnType(null).equals(returnType)) {
                            // Counted without the receiver, to match the number of parameter ids
                            // after the first two slots.
                            int actualParameterCount = analysisMethod.getSignature().getParameterCount(false);
                            if (actualParameterCount != expectedParameterCount || !checkSignature(analysisMethod, actualParameterCount, e.signature, typesById)) {
                                continue;
                            }
                            return Optional.of(analysisMethod);
                        }
                    }
                    return Optional.empty();
                }));
        // remove empty references
        return analysisMethodsById.entrySet().stream()
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
    }

    /**
     * Compares parameter types position by position against signature slots 2 onward; an
     * unresolved parameter id yields null, compares unequal and rejects the candidate.
     */
    private static boolean checkSignature(AnalysisMethod method, int parameterCount, int[] signatureTypes, Map<Integer, AnalysisType> typesById) {
        for (int i = 0; i < parameterCount; ++i) {
            if (!method.getSignature().getParameterType(i, null).equals(typesById.get(signatureTypes[2 + i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only when profiles are used and verification is on; the report is written to the
     * configured file, made absolute against the current working directory.
     */
    private static void dumpInaccuratePGOPoints() {
        if (PGOFeature.PgoProfileOptions.ProfilesUse.hasBeenSet() && PGOFeature.PgoProfileOptions.VerifyPGOProfiles.getValue()) {
            boolean exceedsAllowedInaccurate = InaccurateProfileReport.instance().exceedsAllowedInaccurate();
            try {
                assert (!exceedsAllowedInaccurate);
            } catch (AssertionError e) {
                System.out.println("Probabilities in some nodes don't match those found in profiles.");
                System.out.println(InaccurateProfileReport.instance().buildReport());
            }

            Path verificationDumpFile = Paths.get(PGOFeature.PgoProfileOptions.VerificationDumpFile.getValue()).toAbsolutePath();
            InaccurateProfileReport.instance().dumpToFile(verificationDumpFile.toString());
        }
    }

    /**
     * Delegates to the aggregator singleton, so it is only usable after afterAnalysis has
     * registered it.
     */
    public long getMonitorEnterCount(AfterAnalysisAccess access, Class<?> heldClass) {
        return PgoProfileAggregator.instance().getMonitorEnterCount(access, heldClass);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // The report is dumped before it is cleared, since clearing first would leave nothing to
        // write; the profile tables are then dropped after compilation.
        dumpInaccuratePGOPoints();
        InaccurateProfileReport.instance().clear();
        PgoProfileAggregator.instance().clearProfiles();
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        // Prints the aggregator's exact, missed and partial lookup counters only when statistics
        // were requested explicitly.
        if(PgoProfileOptions.PrintPGOStatistics.hasBeenSet() && PgoProfileOptions.PrintPGOStatistics.getValue()) {
            System.out.println("Hit count = " + PgoProfileAggregator.instance().exactLookups.get());
            System.out.println("Miss count = " + PgoProfileAggregator.instance().missedLookups.get());
            System.out.println("Partial match count = " + PgoProfileAggregator.instance().partialLookups.get());
        }

        if(PgoProfileOptions.ProfilingPointRequiredHitCount.hasBeenSet()) {
            int expectedHitCount =  PgoProfileOptions.ProfilingPointRequiredHitCount.getValue();
            // Only exact lookups count toward the requirement: with the option at 500 and 480
            // exact hits the build aborts, whatever the partial count.
            if(PgoProfileAggregator.instance().exactLookups.get() < expectedHitCount) {
                throw UserError.abort("Insufficient hit rate. Too many points weren't found during profile collection.");
            }
        }
    }
}
