package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileStore;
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
 * Base class for layouters. Each instance collects lists as it runs, so it is meant to be used for
 * one layout call only.
 */
public abstract class BaseLayouter implements CodeSectionLayouter {

    protected final List<HostedMethod> unprofiledMethods = new ArrayList<>();
    protected final List<Pair<HostedMethod, Long>> profiledMethods = new ArrayList<>();

    /**
     * Go through all compilations and sort them into two lists:
     * <ul>
     * <li>methods that are reachable in the profile
     * <li>methods that are not reachable in the profile
     * </ul>
     *
     * The two sets of methods are disjoint and together they cover all methods.
     *
     */
    protected void partitionByProfile(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdges) {
        for (HostedMethod m : methods) {
            // A method that is missing from the call edge map is not reachable in the profile
            if (profiledCallEdges.containsKey(m)) {
                // Every key in the call-edge map is expected to have a call-count profile. Without
                // assertions, a missing profile throws at get().
                assert PGOProfileStore.singleton().getCallCountProfile(m).isPresent() : "Call count must be available for a method within profiledCallEdgeCount!";
                profiledMethods.add(Pair.create(m, PGOProfileStore.singleton().getCallCountProfile(m).map(PGOProfilesLookup.ProfiledValue::value).get()));
            } else {
                unprofiledMethods.add(m);
            }
        }
    }

    /**
     * This check only runs with assertions on. It checks sizes only, not that the input and output
     * hold the same methods.
     */
    protected void checkSizes(Collection<HostedMethod> input, List<HostedMethod> output) {
        assert input.size() == output.size() : String.format("Input and output compilations sizes have to be the same: (input = %d) != (output %d)", input.size(), output.size());
    }

    protected abstract List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap);

    @Override
    public List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilationResultWrapMap) {
        UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap = ImageSingletons.lookup(CallEdgeMap.class).getCallEdges();
        return layoutMethods(compilationResultWrapMap.keySet(), callEdgeMap);
    }
}
