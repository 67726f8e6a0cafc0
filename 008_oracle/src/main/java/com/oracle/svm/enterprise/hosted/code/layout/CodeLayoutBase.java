/*
 * Sorts the methods being laid out into two lists that the ordering subclasses build on. A method
 * is profiled when it is a key of the caller-callee count map, and it is stored with its call
 * count from the composite profile lookup. Every other method is unprofiled. Subclasses arrange
 * both lists into one order and then call checkOrderSize, which checks that the order has as many
 * entries as the input set.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.enterprise.hosted.pgo.profiles.CompositeProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.collections.Pair;

public class CodeLayoutBase {
    protected final List<HostedMethod> unprofiledMethods = new ArrayList<>();
    protected final List<Pair<HostedMethod, Long>> profiledMethods = new ArrayList<>();
    protected final Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts;
    protected int methodCount;

    CodeLayoutBase(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        // The count comes from the input set before partitioning, so checkOrderSize always
        // compares against the original number of methods.
        this.methodCount = methods.size();
        this.callerCalleeCounts = callerCalleeCounts;
        partitionMethods(methods);
    }

    protected void partitionMethods(Set<HostedMethod> methods) {
        methods.forEach(method -> {
            // Only the keys of the map count here, so a method that shows up only as a callee
            // lands in the unprofiled list.
            if (callerCalleeCounts.containsKey(method)) {
                assert CompositeProfilesLookup.lookupSingleton().getCallCountProfile(method).isPresent() : "Call count must be available for a method within profiledCallerCalleeCount!";
                // With assertions disabled, a missing call count profile makes Optional.get throw
                // NoSuchElementException instead.
                profiledMethods.add(Pair.create(method, CompositeProfilesLookup.lookupSingleton().getCallCountProfile(method).map(PGOProfilesLookup.CallCountProfile::getCallCount).get()));
            } else {
                unprofiledMethods.add(method);
            }
        });
    }

    protected void checkOrderSize(List<HostedMethod> orderedMethods) {
        // This compares sizes only, and only when assertions are enabled.
        assert methodCount == orderedMethods.size() :
                String.format("Input and output compilations sizes have to be the same: (input = %d) != (output %d)", methodCount, orderedMethods.size());
    }
}
