/*
 * Reads one or more instrumentation profiles named by the pgo option, maps their numeric type and
 * method ids onto the analysis universe, and gives the merged counts to an AotProfiler image
 * singleton. Profiles are loaded, gunzipped when compressed, and parsed as JSON right after
 * registration. Resolving the ids waits for afterAnalysis, because it needs the reachable types
 * and the invoked methods. Each profile is unpacked on its own into UnpackedProfiles, dropping
 * entries whose types or methods cannot be resolved, and mergeProfiles then groups equal keys
 * across profiles into lists. After compilation the verification report is dumped and both
 * singletons are cleared; after the image is written, hit statistics are printed and checked
 * against the required hit count.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.shaded.json.internal.reader.JsonProfileReader;
import com.oracle.graal.enterprise.keys.PointKeyParser;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningOptions;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.option.OptionUtils;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.core.InlinedStringSupport;
import com.oracle.svm.enterprise.hosted.ProfilePoint;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfiler;
import com.oracle.svm.enterprise.hosted.aotprofiling.AOTProfilingFeature;
import com.oracle.svm.enterprise.hosted.phases.ProfileInliningPolicy;
import com.oracle.svm.hosted.FeatureImpl;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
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

    public static class ProfileOptions {

        final static String defaultProfilePath = "default.iprof";
        final static String verificationLogName = "pgoVerification.log";

        @APIOption(name = "pgo", kind = APIOption.APIOptionKind.Paths, defaultValue = {defaultProfilePath})
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> ProfilesUse = new HostedOptionKey<LocatableMultiOptionValue.Strings>(new LocatableMultiOptionValue.Strings()) {
            @Override
            public void update(EconomicMap<OptionKey<?>, Object> values, Object newValue) {
                // Giving any profile also forces AOTPriorityInline on, which afterRegistration
                // asserts. It turns on node source positions, keeps never-executed code, and
                // enables context sensitivity, whose own hook then turns off the graph cache.
                super.update(values, newValue);
                InlinedStringSupport.AOTPriorityInline.update(values, true);
                GraalOptions.TrackNodeSourcePosition.update(values, true);

                GraalOptions.RemoveNeverExecutedCode.update(values, false);
                EnablePGOContextSensitivity.update(values, true);
            }
        };

        /**
         * Minimum profile hit count checked in afterImageWrite; it is enforced only when set
         * explicitly, so the default of 0 never aborts a build.
         */
        static final HostedOptionKey<Integer> ProfilingPointRequiredHitCount = new HostedOptionKey<>(0);

        static final HostedOptionKey<Boolean> PrintPGOStatistics = new HostedOptionKey<>(false);

        public static final HostedOptionKey<Boolean> EnablePGOContextSensitivity = new HostedOptionKey<>(true) {

            protected void updateGraphCacheOption(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // Disable the graph cache when context sensitivity is enabled.
                    PriorityInliningOptions.Options.UseGraphCache.update(values, false);
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updateGraphCacheOption(values, oldValue, newValue);
            }
        };

        public static final HostedOptionKey<Boolean> VerifyPGOProfiles = new HostedOptionKey<>(false);

        static final HostedOptionKey<String> VerificationDumpFile = new HostedOptionKey<>(verificationLogName);

        static final HostedOptionKey<Integer> AllowedNumberOfInaccurateProfiles = new HostedOptionKey<>(30);

        static final HostedOptionKey<Boolean> InlineAllExplored = new HostedOptionKey<Boolean>(false) {

            protected void updatePriorityInliningPolicy(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // Set policy for inlining if the option value is different from the default one.
                    PriorityInliningOptions.Options.PriorityInliningPolicy.update(values, ProfileInliningPolicy.class.getName());
                } else {
                    // Reset policy if InlineAllExplored is disabled.
                    PriorityInliningOptions.Options.PriorityInliningPolicy.update(values, "");
                }
            }

            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updatePriorityInliningPolicy(values, oldValue, newValue);
            }
        };
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // The feature is only in configuration when profiles are given.
        return ProfileOptions.ProfilesUse.hasBeenSet();
    }

    // Storage for all PGO profiles loaded from the `pgo` option.
    private List<InstrumentationSupport.PGOProfiles> pgoProfilesList = new ArrayList<>();

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Holds because ProfilesUse.update sets AOTPriorityInline, and this feature is in the
        // configuration only when ProfilesUse has been set.
        assert InlinedStringSupport.AOTPriorityInline.getValue();

        // Values are split on commas, so a single value "a.iprof,b.iprof" yields two paths; if
        // nothing remains, default.iprof is read.
        List<String> pgoUse = OptionUtils.flatten(",", ProfileOptions.ProfilesUse.getValue());
        if (pgoUse.isEmpty()) {
            pgoUse = Collections.singletonList(ProfileOptions.defaultProfilePath);
        }

        // Each path is read and parsed now, in order, so a missing or malformed file aborts the
        // build before analysis starts.
        pgoUse.forEach(new Consumer<String>() {
            @Override
            public void accept(String filePath) {
                pgoProfilesList.add(loadProfile(filePath));
            }
        });
    }

    /**
     * Holds one profile after its ids are resolved. Point keys are lists of ProfilePoint, one per
     * method in the entry's method list; monitor-enter counts are keyed by type.
     */
    static class UnpackedProfiles {
        Map<Integer, AnalysisType> types;
        Map<Integer, AnalysisMethod> methods;
        Map<List<ProfilePoint>, long[]> hotnessPoints;
        Map<List<ProfilePoint>, long[]> conditionalPoints;
        Map<List<ProfilePoint>, Map<AnalysisType, Long>> invokePoints;
        Map<AnalysisType, Long> monitorEnterCounts;

        UnpackedProfiles(
                        Map<Integer, AnalysisType> types,
                        Map<Integer, AnalysisMethod> methods,
                        Map<List<ProfilePoint>, long[]> hotnessPoints,
                        Map<List<ProfilePoint>, long[]> conditionalPoints,
                        Map<List<ProfilePoint>, Map<AnalysisType, Long>> invokePoints,
                        Map<AnalysisType, Long> monitorEnterCounts) {

            this.types = types;
            this.methods = methods;
            this.hotnessPoints = hotnessPoints;
            this.conditionalPoints = conditionalPoints;
            this.invokePoints = invokePoints;
            this.monitorEnterCounts = monitorEnterCounts;
        }
    }

    /**
     * Pairs each resolved key with its raw record array. A pair equal to createRight of its own
     * value has a null key, meaning makePointKey could not resolve some method, and is dropped.
     * toMap throws if two entries resolve to the same key.
     */
    private static Map<List<ProfilePoint>, long[]> setPoints(InstrumentationSupport.PGOProfiles.PointEntry[] pointEntries, Map<Integer, AnalysisMethod> methods) {
        return Arrays.stream(pointEntries)
                        .map(pointEntry -> Pair.create(makePointKey(pointEntry.methodBciList, methods), pointEntry.records))
                        .filter(p -> !p.equals(Pair.createRight(p.getRight())))
                        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Like setPoints, but each record array is turned into a receiver-type-to-count map, and
     * points whose map is empty after resolution are dropped as well.
     */
    private static Map<List<ProfilePoint>, Map<AnalysisType, Long>> setInvokePoints(
                    InstrumentationSupport.PGOProfiles.PointEntry[] invokePoints,
                    Map<Integer, AnalysisMethod> methods,
                    Map<Integer, AnalysisType> types) {

        return Arrays.stream(invokePoints)
                        .map(pointEntry -> {
                            Pair<List<ProfilePoint>, Map<AnalysisType, Long>> pair = Pair.create(makePointKey(pointEntry.methodBciList, methods), processInvokeOccurrences(pointEntry.records, types));
                            return pair;
                        })
                        .filter(p -> !p.equals(Pair.createRight(p.getRight())) && !p.getRight().isEmpty())
                        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Records alternate type id and count, so the length is expected to be even. For example, [5,
     * 10, 7, 3] with type 7 unresolved gives {type5=10}. A repeated type id keeps its last count.
     */
    private static Map<AnalysisType, Long> processInvokeOccurrences(long[] occurrences, Map<Integer, AnalysisType> types) {
        Map<AnalysisType, Long> invokeOccurrences = new HashMap<>();
        for (int i = 0; i < occurrences.length; i = i + 2) {
            AnalysisType type = types.get((int) occurrences[i]);
            long invokeCount = occurrences[i + 1];
            if (type != null) {
                invokeOccurrences.put(type, invokeCount);
            }
        }
        return invokeOccurrences;
    }

    /**
     * Uses the same id/count pair layout as processInvokeOccurrences, applied to the single
     * monitors entry of the profile.
     */
    private static Map<AnalysisType, Long> processMonitorsPoint(InstrumentationSupport.PGOProfiles.ProfileEntry monitorsEntry, Map<Integer, AnalysisType> types) {
        Map<AnalysisType, Long> monitorsCount = new HashMap<>();
        for (int i = 0; i < monitorsEntry.records.length; i = i + 2) {
            AnalysisType type = types.get((int) monitorsEntry.records[i]);
            long count = monitorsEntry.records[i + 1];
            if (type != null) {
                monitorsCount.put(type, count);
            }
        }
        return monitorsCount;
    }

    /**
     * One unresolved method discards the whole key by returning null, rather than leaving a
     * shorter key. Callers filter out these null keys.
     */
    private static List<ProfilePoint> makePointKey(String methodBciList, Map<Integer, AnalysisMethod> methods) {
        List<ProfilePoint> compoundKey = new ArrayList<>();
        // Each method key parses to a method id on the left and a position within that method on
        // the right.
        for (String methodKey : PointKeyParser.splitMethodKeys(methodBciList)) {
            final Pair<Integer, Integer> pc = PointKeyParser.parseEntry(methodKey);
            AnalysisMethod method = methods.get(pc.getLeft());
            if (method == null) {
                return null;
            }
            compoundKey.add(ProfilePoint.of(method, pc.getRight()));
        }
        return compoundKey;
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // Registered here so that compilation can record mismatches in it; afterCompilation reads
        // the report and then clears it.
        ImageSingletons.add(ProfileVerifier.class, new ProfileVerifier());

        // Only reachable types are indexed by class name, so profile types that did not survive
        // analysis resolve to nothing.
        Map<String, AnalysisType> types = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse().getTypes().stream().filter(t -> t.isReachable()).collect(Collectors.toList()).stream()
                        .collect(Collectors.toMap(JavaType::toClassName, t -> t));

        List<UnpackedProfiles> allProfiles = new ArrayList<>();
        for (InstrumentationSupport.PGOProfiles pgoProfiles : pgoProfilesList) {
            // Re-keys the entries by id. A profile with a duplicate type or method id makes toMap
            // throw.
            Map<Integer, InstrumentationSupport.PGOProfiles.TypeEntry> typesProfile = pgoProfiles.types.stream().collect(Collectors.toMap(InstrumentationSupport.PGOProfiles.TypeEntry::getID, p -> p));
            Map<Integer, InstrumentationSupport.PGOProfiles.MethodEntry> methodsProfile = pgoProfiles.methods.stream().collect(Collectors.toMap(InstrumentationSupport.PGOProfiles.MethodEntry::getID, p -> p));
            // Types are resolved first because method signatures refer to type ids. Points need
            // the methods, and invoke and monitor data also need the types.
            Map<Integer, AnalysisType> unpackedTypes = unpackTypes(new ArrayList<>(typesProfile.values()), types);
            Map<Integer, AnalysisMethod> unpackedMethods = unpackMethods(new ArrayList<>(methodsProfile.values()), unpackedTypes, access);
            Map<List<ProfilePoint>, long[]> hotness = setPoints(pgoProfiles.hotnessPoints, unpackedMethods);
            Map<List<ProfilePoint>, long[]> conditional = setPoints(pgoProfiles.conditionalPoints, unpackedMethods);
            Map<List<ProfilePoint>, Map<AnalysisType, Long>> invoke = setInvokePoints(pgoProfiles.invokePoints, unpackedMethods, unpackedTypes);
            Map<AnalysisType, Long> monitors = processMonitorsPoint(pgoProfiles.monitorsProfile, unpackedTypes);

            allProfiles.add(new UnpackedProfiles(unpackedTypes, unpackedMethods, hotness, conditional, invoke, monitors));
        }

        mergeProfiles(allProfiles);
    }

    /**
     * Streams from every profile are concatenated lazily and consumed only once, when the
     * AotProfiler is built and registered. Calling this a second time would fail when adding the
     * already-present singleton.
     */
    private static void mergeProfiles(List<UnpackedProfiles> allProfiles) {
        Stream<Map.Entry<List<ProfilePoint>, long[]>> hotness = Stream.empty();
        Stream<Map.Entry<List<ProfilePoint>, long[]>> conditional = Stream.empty();
        Stream<Map.Entry<List<ProfilePoint>, Map<AnalysisType, Long>>> invoke = Stream.empty();
        Stream<Map.Entry<AnalysisType, Long>> monitors = Stream.empty();
        for (PGOFeature.UnpackedProfiles pgoProfiles : allProfiles) {
            hotness = Stream.concat(hotness, pgoProfiles.hotnessPoints.entrySet().stream());
            conditional = Stream.concat(conditional, pgoProfiles.conditionalPoints.entrySet().stream());
            invoke = Stream.concat(invoke, pgoProfiles.invokePoints.entrySet().stream());
            monitors = Stream.concat(monitors, pgoProfiles.monitorEnterCounts.entrySet().stream());
        }
        ImageSingletons.add(AotProfiler.class, new AotProfiler(mergePoints(hotness), mergePoints(conditional), mergeInvokePoints(invoke), mergeMonitorEnterPoints(monitors)));
    }

    /**
     * Collects the values of equal keys from all profiles into one list, in profile order. For
     * example, key K seen in profiles 1 and 2 maps to [records1, records2].
     */
    private static Map<List<ProfilePoint>, List<long[]>> mergePoints(Stream<Map.Entry<List<ProfilePoint>, long[]>> entryStream) {
        return entryStream.collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
    }

    private static Map<List<ProfilePoint>, List<Map<AnalysisType, Long>>> mergeInvokePoints(Stream<Map.Entry<List<ProfilePoint>, Map<AnalysisType, Long>>> entryStream) {
        return entryStream.collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
    }

    /**
     * Groups monitor-enter counts per type across profiles in the same way, so each type gets one
     * count per profile that mentions it.
     */
    private static Map<AnalysisType, List<Long>> mergeMonitorEnterPoints(Stream<Map.Entry<AnalysisType, Long>> entryStream) {
        return entryStream.collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // AotProfiler and ProfileVerifier come from that feature, so it must run alongside this
        // one.
        return Collections.singletonList(AOTProfilingFeature.class);
    }

    private static InstrumentationSupport.PGOProfiles loadProfile(String profilesFilename) {
        try {
            // A missing file raises FileNotFoundException, an IOException, and becomes a user
            // error naming the path.
            return readProfile(profilesFilename, new FileInputStream(profilesFilename));
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot load profile: " + profilesFilename + ". " +
                            "Verify that the file exists and has appropriate access rights.");
        }
    }

    public static InstrumentationSupport.PGOProfiles readProfile(String profilesFilename, InputStream fis) {
        InputStreamReader reader;
        try {
            // A pushback buffer of 2 lets the first two bytes be inspected and then pushed back,
            // so the parser still sees the whole stream.
            PushbackInputStream pbStream = new PushbackInputStream(fis, 2);
            int header1 = pbStream.read();
            int header2 = pbStream.read();
            pbStream.unread(header2);
            pbStream.unread(header1);
            FilterInputStream in;
            // 31 and 139 are the gzip magic bytes 0x1f 0x8b.
            if (header2 == 139 && header1 == 31) {
                /* If the profile file starts with gzip magic then unzip it. */
                in = new GZIPInputStream(pbStream);
            } else {
                in = pbStream;
            }
            reader = new InputStreamReader(in);
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot load profile: %s. Verify that the file exists and has appropriate access rights.", profilesFilename);
        }
        /* Parse JSON file. */
        InstrumentationSupport.PGOProfiles profiles = new JsonProfileReader()
                        .configure()
                        .build()
                        .fromJson(reader, InstrumentationSupport.PGOProfiles.class);
        if (profiles == null) {
            throw UserError.abort("The profiles file %s does not contain valid JSON. " +
                            "Please check the origin of this file.", profilesFilename);
        }
        // Missing and older versions are rejected before any data is used.
        if (profiles.unknownVersion()) {
            throw UserError.abort("Profiles from %s are outdated. Profiles version doesn't exist.", profilesFilename);
        }
        if (profiles.outdatedVersion()) {
            throw UserError.abort("Profiles from %s are outdated. File version %s is older that the latest version %s", profilesFilename, profiles.version(), "0.2.0");
        }

        return profiles;
    }

    private static Map<Integer, AnalysisType> unpackTypes(List<InstrumentationSupport.PGOProfiles.TypeEntry> typeList, Map<String, AnalysisType> types) {
        // Looks up each profile type name among the reachable types. Pairs with a null right side,
        // meaning the name was not found, are dropped; toMap cannot hold null values.
        return typeList.stream()
                        .map(ty -> Pair.create(ty.id, types.get(ty.typeName)))
                        .filter(entry -> !entry.equals(Pair.createLeft(entry.getLeft())))
                        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    private static Map<Integer, AnalysisMethod> unpackMethods(List<InstrumentationSupport.PGOProfiles.MethodEntry> methodList, Map<Integer, AnalysisType> types, AfterAnalysisAccess access) {

        // Candidates are only methods that analysis saw invoked or implementation-invoked, grouped
        // by declaring class and name.
        Map<Pair<AnalysisType, String>, List<AnalysisMethod>> allMethodsByNameAndClass = ((FeatureImpl.AfterAnalysisAccessImpl) access).getUniverse().getMethods().stream()
                        .filter(m -> (m.isInvoked() || m.isImplementationInvoked()))
                        .collect(Collectors.groupingBy(t -> Pair.create(t.getDeclaringClass(), t.getName())));

        // Each profile method becomes an Optional holding its first matching candidate. Empty ones
        // are filtered out after the map is built, since toMap rejects null values.
        return methodList.stream().collect(Collectors.toMap(m -> m.id, m -> {
            AnalysisType owner = types.get(m.signature[0]);
            if (owner == null) {
                return Optional.empty();
            }
            List<AnalysisMethod> methods = allMethodsByNameAndClass.get(Pair.create(owner, m.methodName));
            if (methods == null) {
                return Optional.empty();
            }
            AnalysisType returnType = types.get(m.signature[1]);
            // Signature layout is [owner id, return id, parameter ids...]. For example, [4, 9, 2]
            // means owner type 4, return type 9 and a single parameter of type 2, so the formal
            // count is 3 - 2 = 1.
            int formalsLengthFromProfile = m.signature.length - 2;
            for (AnalysisMethod method : methods) {
                // If the return type id was unresolved, returnType is null and no candidate
                // matches.
                if (method.getSignature().getReturnType(null).equals(returnType)) {
                    // Passing false leaves out the receiver, to match the profile's formal count.
                    int paramCount = method.getSignature().getParameterCount(false);
                    if (paramCount == formalsLengthFromProfile) {
                        if (checkSignature(method, paramCount, m.signature, types)) {
                            return Optional.of(method);
                        }
                    }
                }
            }
            return Optional.empty();
        })).entrySet().stream().filter(e -> e.getValue().isPresent())
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
    }

    /**
     * Compares each parameter type with the resolved profile type at signature[2 + i]; an
     * unresolved id (null) never matches.
     */
    private static boolean checkSignature(AnalysisMethod method, int paramCount, int[] signature, Map<Integer, AnalysisType> types) {
        for (int i = 0; i < paramCount; i++) {
            if (!method.getSignature().getParameterType(i, null).equals(types.get(signature[2 + i]))) {
                return false;
            }
        }
        return true;
    }

    private static void dumpInaccuratePGOPoints() {
        // Runs only when profiles were given and verification was requested.
        if (ProfileOptions.ProfilesUse.hasBeenSet() && ProfileOptions.VerifyPGOProfiles.getValue()) {
            boolean hasPgoInaccuracies = ProfileVerifier.instance().hasInaccurateProbabilities();
            // The assert is what routes to the console report. With assertions disabled,
            // inaccuracies are not printed here, but the file report below is still written.
            try {
                assert !hasPgoInaccuracies;
            } catch (AssertionError error) {
                System.out.println("Probabilities in some nodes don't match those found in profiles.");
                System.out.println(ProfileVerifier.instance().getInaccurateReport());
            }
            // A relative name is resolved against the current working directory.
            Path reportFile = Paths.get(ProfileOptions.VerificationDumpFile.getValue()).toAbsolutePath();
            ProfileVerifier.instance().dumpReport(reportFile.toString());
        }
    }

    /**
     * Delegates to the registered AotProfiler, so it is valid only after mergeProfiles has run in
     * afterAnalysis.
     */
    public long getMonitorEnterCount(AfterAnalysisAccess access, Class<?> $this) {
        return AotProfiler.instance().getMonitorEnterCount(access, $this);
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // The report is dumped before the verifier is cleared, since clearing first would lose the
        // data.
        dumpInaccuratePGOPoints();
        ProfileVerifier.instance().clear();
        AotProfiler.instance().clear();
    }

    @Override
    public void afterImageWrite(AfterImageWriteAccess access) {
        // The statistics are printed only when the option was given explicitly and set to true.
        if (ProfileOptions.PrintPGOStatistics.hasBeenSet() && ProfileOptions.PrintPGOStatistics.getValue()) {
            System.out.println("Hit count = " + AotProfiler.instance().hitCount.get());
            System.out.println("Miss count = " + AotProfiler.instance().missCount.get());
            System.out.println("Partial match count = " + AotProfiler.instance().partialMatchCount.get());
        }
        if (ProfileOptions.ProfilingPointRequiredHitCount.hasBeenSet()) {
            int requiredHitCount = ProfileOptions.ProfilingPointRequiredHitCount.getValue();
            // For example, with a required count of 100 and 80 hits, the build aborts after the
            // image has already been written.
            if (AotProfiler.instance().hitCount.get() < requiredHitCount) {
                throw UserError.abort("Insufficient hit rate. Too many points weren't found during profile collection.");
            }
        }
    }
}
