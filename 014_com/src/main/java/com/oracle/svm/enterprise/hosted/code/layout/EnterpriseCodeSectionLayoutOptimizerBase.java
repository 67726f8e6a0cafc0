/*
 * Base for code-section layouters that order compiled methods using profiled call-edge data. The
 * public layout entry reads the call-edge map from the CallEdgeInfoSupport image singleton and
 * passes it, with the compiled methods, to a subclass's layout algorithm. Subclasses can split
 * methods into profiled and unprofiled lists and assert that the result is the same size as the
 * input.
 */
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

public abstract class EnterpriseCodeSectionLayoutOptimizerBase implements CodeSectionLayouter {

    /**
     * Filled by separateHostedMethodsWithAndWithoutProfiles and never cleared here, so a second
     * call appends duplicates.
     */
    protected final List<HostedMethod> hostedMethodsWithoutProfiles;
    /**
     * Each pair holds a method and its profiled call count, added in the iteration order of the
     * input set.
     */
    protected final List<Pair<HostedMethod, Long>> hostedMethodsWithProfiles;

    protected EnterpriseCodeSectionLayoutOptimizerBase() {
        hostedMethodsWithoutProfiles = new ArrayList<>();
        hostedMethodsWithProfiles = new ArrayList<>();
    }

    /**
     * Separates and populates hostedMethodsWithoutProfiles and hostedMethodsWithProfiles lists.
     */
    protected void separateHostedMethodsWithAndWithoutProfiles(Set<HostedMethod> compilations, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        // Populate appropriate lists with hosted methods with and without profiles => partition
        // according to this condition.
        for (HostedMethod compilation : compilations) {
            // Being a key in the call-edge map decides the split; the profile lookup is only
            // checked by the assertion.
            if (callEdgeInfoMap.containsKey(compilation)) {
                assert PGOProfilesLookup.singleton().getCallCountProfile(compilation).isPresent() : "Call count must be available for a method within profiledCallEdgeCount!";
                // With assertions off, a method that has no call count reaches get() on an empty
                // Optional, which throws NoSuchElementException.
                hostedMethodsWithProfiles.add(Pair.create(compilation, PGOProfilesLookup.singleton().getCallCountProfile(compilation).map(PGOProfilesLookup.ProfiledValue::value).get()));
            } else {
                hostedMethodsWithoutProfiles.add(compilation);
            }
        }
    }

    /**
     * Compares only counts, not which methods appear, and runs only when assertions are enabled.
     */
    protected void checkCompilationsSize(Collection<HostedMethod> compilations, List<HostedMethod> optimizedHostedMethodList) {
        assert compilations.size() == optimizedHostedMethodList.size() : String.format("Input and output compilations sizes have to be the same: " +
                        "(input = %d) != (output %d)", compilations.size(), optimizedHostedMethodList.size());
    }

    /**
     * Implements algorithm for optimizing code-section layout.
     */
    protected abstract List<HostedMethod> layout(Set<HostedMethod> compilations, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap);

    @Override
    public List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilations) {
        // The outer keys of this map are the methods that the split treats as profiled.
        UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap = ((CallEdgeInfoSupport) ImageSingletons.lookup(CallEdgeInfoSupport.class)).getCallEdgeMap();
        // Only the method keys go on to the algorithm; the compilation results play no part in the
        // ordering.
        Set<HostedMethod> hostedMethods = compilations.keySet();
        return layout(hostedMethods, callEdgeInfoMap);
    }
}
