/*
 * Shared base for the profile-driven layouts. The constructor records the method count, loads the
 * call edges for the given methods, and splits the methods into two groups: those with a call-edge
 * entry, paired with their call count, and those without. Subclasses order these parts and pass
 * the combined list to checkOrder.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfiles;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public class LayoutBase {
    protected final List<HostedMethod> unprofiled = new ArrayList<>();
    protected final List<Pair<HostedMethod, Long>> profiled = new ArrayList<>();
    protected final UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdges;

    protected int methodCount;

    LayoutBase(Set<HostedMethod> methods) {
        this.methodCount = methods.size();
        // Must be set before partition runs, since partition tests membership in this map.
        this.callEdges = ImageSingletons.lookup(CallEdgeProfiles.class).getCallEdges(methods);
        partition(methods);
    }

    protected void partition(Set<HostedMethod> methods) {
        for (HostedMethod method : methods) {
            if (!callEdges.containsKey(method)) {
                unprofiled.add(method);
            } else {
                assert PGOProfiles.getLookup().getCallCountProfile(method).isPresent() : "Call count must be available for a method within profiledCallEdgeCount!";
                // The count comes from the PGO call-count profile, not from the call-edge weights.
                profiled.add(Pair.create(method, PGOProfiles.getLookup().getCallCountProfile(method).map(PGOProfilesLookup.CallCountReader::getCount).get()));
            }
        }
    }

    protected void checkOrder(List<HostedMethod> order) {
        // Compares sizes only, and only when assertions are enabled.
        assert this.methodCount == order.size() : String.format("Input and output compilations sizes have to be the same: (input = %d) != (output %d)", this.methodCount, order.size());
    }
}
