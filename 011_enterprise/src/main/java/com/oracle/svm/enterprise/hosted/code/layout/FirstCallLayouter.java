package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.option.SubstrateOptionsParser;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;

/**
 * Uses timestamps collected using
 * {@link ProfilingOptions#ProfileMethodTimestamps}.
 * The compilations are split into two groups: those with timestamp profiles and those without. The
 * former will be placed in the order controlled by their timestamps, the latter will be sorted
 * using the {@link MethodNameLayouter} algorithm and placed after them.
 *
 * @see CodeSectionLayoutOptimizationFeature.Optimization#SortByFirstCall
 * @see PGOProfilesLookup#getFirstCallTimestampProfile
 */
public class FirstCallLayouter implements CodeSectionLayouter {

    @Override
    public List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilations) {
        // Divide up methods with and without timestamp profiles.
        List<Pair<HostedMethod, Long>> profiledCompilations = new ArrayList<>();
        // Unprofiled methods keep their compilation results, because MethodNameLayouter.layout takes
        // the same map shape.
        Map<HostedMethod, CompilationResult> missingProfiles = new HashMap<>();

        var pgoProfilesLookup = ImageSingletons.lookup(PGOProfilesLookup.class);
        for (var compilationEntry : compilations.entrySet()) {
            var method = compilationEntry.getKey();
            var timestamp = pgoProfilesLookup.getFirstCallTimestampProfile(method);

            if (timestamp.isPresent()) {
                profiledCompilations.add(Pair.create(method, timestamp.get().value()));
            } else {
                missingProfiles.put(compilationEntry.getKey(), compilationEntry.getValue());
            }
        }

        // Validate that timestamps are available.
        UserError.guarantee(!profiledCompilations.isEmpty(),
                        "No timestamp values found in the supplied profiles. Please ensure to gather the timestamp profiles using `--pgo-instrument %s` before using %s",
                        SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfileMethodTimestamps, "+"),
                        SubstrateOptionsParser.commandArgument(CodeSectionLayoutOptimizationFeature.Options.CodeSectionLayoutOptimization,
                                        CodeSectionLayoutOptimizationFeature.Optimization.SortByFirstCall.name()));

        // Order methods with timestamp profiles.
        profiledCompilations.sort(timestampComparator());
        List<HostedMethod> layout = new ArrayList<>();
        for (var compilation : profiledCompilations) {
            layout.add(compilation.getLeft());
        }

        // Order methods without timestamp profiles using MethodNameLayouter and concatenate them
        layout.addAll(new MethodNameLayouter().layout(missingProfiles));

        // Check correctness
        assert layout.stream().allMatch(compilations::containsKey) : "Some compilations are missing from the final layout.";
        return layout;
    }

    private static Comparator<Pair<HostedMethod, Long>> timestampComparator() {
        return Comparator.comparing(Pair::getRight);
    }

}
