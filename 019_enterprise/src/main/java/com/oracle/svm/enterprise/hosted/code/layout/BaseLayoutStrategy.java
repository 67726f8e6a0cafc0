package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.collections.Pair;

public class BaseLayoutStrategy {
    /**
     * Methods not present in PGO profiles.
     */
    protected final List<HostedMethod> unprofiledMethods = new ArrayList<>();
    /**
     * Methods present in PGO profiles.
     */
    protected final List<Pair<HostedMethod, Long>> profiledMethods = new ArrayList<>();
    /**
     * Mapping from caller to callee call counts.
     * Only contains profiled methods.
     */
    protected final Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts;
    /**
     * Total number of methods that will enter the layout phase.
     */
    protected int methodCount;

    BaseLayoutStrategy(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        this.methodCount = methods.size();
        this.callerCalleeCounts = callerCalleeCounts;
        partitionMethods(methods);
    }

    /**
     * A method counts as profiled when it has a callerCalleeCounts entry. It is paired with its
     * call count from the PGO profile, which must exist.
     */
    protected void partitionMethods(Set<HostedMethod> methods) {
        for (var method : methods) {
            if (callerCalleeCounts.containsKey(method)) {
                assert PGOProfileUtils.getProfilesLookup().getCallCountProfile(method).isPresent()
                        : "Call count must be available for a method within profiledCallerCalleeCount!";
                profiledMethods.add(
                        Pair.create(
                                method,
                                PGOProfileUtils.getProfilesLookup().getCallCountProfile(method)
                                        .map(PGOProfilesLookup.CallCountExtractor::extractCount)
                                        .get()
                        )
                );
            } else {
                unprofiledMethods.add(method);
            }
        }
    }

    /**
     * Total number of input methods has to match total number of output methods. No method can be lost.
     */
    protected void checkSize(List<HostedMethod> orderedMethods) {
        assert methodCount == orderedMethods.size()
                : String.format("Input and output compilations sizes have to be the same: (input = %d) != (output %d)", methodCount, orderedMethods.size());
    }
}
