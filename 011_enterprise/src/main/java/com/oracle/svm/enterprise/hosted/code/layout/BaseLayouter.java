package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdk.graal.compiler.code.CompilationResult;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Abstract implementation of a code section layouter, {@link BaseLayouter} provides utility
 * functions used mainly by every PGO-based code section layouter implementation.
 */
public abstract class BaseLayouter implements CodeSectionLayouter {

    /**
     * Methods for which no profiles exist should be identified and placed at the end of the
     * code-section.
     */
    protected final List<HostedMethod> unprofiledMethods = new ArrayList<>();
    /**
     * Methods for which profiles exist.
     */
    protected final List<Pair<HostedMethod, Long>> profiledMethods = new ArrayList<>();

    /**
     * Classifies compilations using profiling information.
     *
     * @param compilations Compilations of methods for which profiling information should be
     *            collected.
     * @param profiledCallEdgeCounts Information if method profiles exist.
     */
    protected void collectProfiles(Set<HostedMethod> compilations, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts) {
        // Membership in the edge map decides whether a method counts as profiled; the call-count
        // profile is then required to exist.
        for (HostedMethod compilation : compilations) {
            // No profiled edges for this compilation, move it to the end.
            if (!profiledCallEdgeCounts.containsKey(compilation)) {
                unprofiledMethods.add(compilation);
                continue;
            }

            assert PGOProfilesLookup.singleton().getCallCountProfile(compilation).isPresent() : "Call count must be available for a method within profiledCallEdgeCount!";
            // Calling get on the Optional throws if the asserted call count is missing when
            // assertions are disabled.
            profiledMethods.add(Pair.create(compilation, PGOProfilesLookup.singleton().getCallCountProfile(compilation).map(PGOProfilesLookup.ProfiledValue::value).get()));
        }
    }

    /**
     * Checks whether the result (the list of sorted {@link HostedMethod}s) has the same size as the
     * input (the set of unsorted compilations).
     *
     * @param compilations Initial set of compilations;
     * @param sortedMethods Final 'sorted' list of methods.
     */
    protected void checkSizes(Collection<HostedMethod> compilations, List<HostedMethod> sortedMethods) {
        // This check works only with assertions enabled; a layout that loses or duplicates methods
        // passes silently otherwise.
        assert compilations.size() == sortedMethods.size() : String.format("Input and output compilations sizes have to be the same: (input = %d) != (output %d)", compilations.size(),
                        sortedMethods.size());
    }

    /**
     * Overriden by an implementation of layout algorithm in site-specific layouters.
     *
     * @param methods The methods to sort.
     * @param profiledCallEdgeCounts The collected profiles.
     * @return Sorted list of {@link HostedMethod}s.
     */
    protected abstract List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts);

    @Override
    public List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilations) {
        // extract all profiled call graph edges from the edge registry
        CallEdgeMap edgeRegistry = ImageSingletons.lookup(CallEdgeMap.class);
        // Reads the edges that the feature's registry collected during compilation.
        var profiledCallEdgeCounts = edgeRegistry.getCallEdges();
        return layoutMethods(compilations.keySet(), profiledCallEdgeCounts);
    }

}
