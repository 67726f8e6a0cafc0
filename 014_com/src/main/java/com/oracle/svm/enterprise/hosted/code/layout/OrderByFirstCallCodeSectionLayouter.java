package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jdk.graal.compiler.code.CompilationResult;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * This code section optimization reorders methods based on their first execution time, as
 * determined by collected profiles. Those methods that appear in the supplied profiles are ordered
 * according to call timestamp value in the profile (smaller timestamps are ordered first). Methods
 * that do not appear in the profiles are appended at the end, ordered by their name and semantics.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public class OrderByFirstCallCodeSectionLayouter implements CodeSectionLayouter {

    @Override
    public List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilations) {
        /* Collect methods along with their timestamp profile values */
        List<Pair<HostedMethod, Long>> methodsWithTimestamps = new ArrayList<>();
        Map<HostedMethod, CompilationResult> methodsWithoutTimestamps = new HashMap<>();
        PGOProfilesLookup pgoProfilesLookup = ImageSingletons.lookup(PGOProfilesLookup.class);
        for (var compilation : compilations.entrySet()) {
            HostedMethod method = compilation.getKey();
            // Methods with no timestamp profile are kept with their compilation results for the
            // name-based layouter.
            Optional<PGOProfilesLookup.ProfiledValue<Long>> timestamp = pgoProfilesLookup.getFirstCallTimestampProfile(method);
            if (timestamp.isPresent()) {
                methodsWithTimestamps.add(Pair.create(method, timestamp.get().value()));
            } else {
                methodsWithoutTimestamps.put(compilation.getKey(), compilation.getValue());
            }
        }
        // The build fails with a user error if no compiled method has a timestamp, because this
        // ordering would then have nothing to work from.
        UserError.guarantee(methodsWithTimestamps.size() > 0,
                        "No timestamp values found in the supplied profiles. Please ensure to gather the timestamp profiles using `--pgo-instrument %s` before using %s",
                        SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfileMethodTimestamps, "+"),
                        SubstrateOptionsParser.commandArgument(EnterpriseCodeLayoutOptimizationFeature.Options.CodeSectionLayoutOptimization,
                                        EnterpriseCodeLayoutOptimizationFeature.CodeSectionLayoutOptimizationKind.OrderByFirstCall.name()));
        /* Sort methods that have timestamp profiles by the timestamp value */
        methodsWithTimestamps.sort(compareByTimestamp());
        /* Turn Pairs to List<HostedMethod> */
        List<HostedMethod> finalLayout = new ArrayList<>();
        for (var methodWithTimestamp : methodsWithTimestamps) {
            finalLayout.add(methodWithTimestamp.getLeft());
        }

        /* Include methods that have no timestamp profile */
        OrderByMethodNameAndSemanticsCodeSectionLayouter nameAndSemanticsCodeSectionLayouter = new OrderByMethodNameAndSemanticsCodeSectionLayouter();
        List<HostedMethod> orderedMethodsWithoutProfiles = nameAndSemanticsCodeSectionLayouter.layout(methodsWithoutTimestamps);
        finalLayout.addAll(orderedMethodsWithoutProfiles);
        // This only checks that every output method was in the input. It does not check that every
        // input method appears.
        assert finalLayout.stream().allMatch(compilations::containsKey) : "Some compilations are missing from the final layout.";
        return finalLayout;
    }

    private static Comparator<Pair<HostedMethod, Long>> compareByTimestamp() {
        // Smaller timestamps come first. A null timestamp would throw during the sort.
        return Comparator.comparing(Pair::getRight);
    }
}
