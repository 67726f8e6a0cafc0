/*
 * Compile-queue policy that applies loaded PGO profiles to each method's graph just before the
 * graph is encoded. After compilation it can log how well the profiles matched. beforeEncode reads
 * the shared profile lookup singleton. afterCompile reads the counters and failure contexts that
 * PGOApplyProfilesPhase.ProfileQuality exposes, and these are reported only once compilation has
 * ended.
 */
package com.oracle.svm.enterprise.hosted.pgo.policies;

import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.shared.util.LogUtils;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class PGOPolicy extends CompileQueue.Policy {

    public PGOPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext highTierContext) {
        PGOProfilesLookup pgoProfiles = PGOProfilesLookup.singleton();
        // A fresh context-insensitive phase is built for each method and applied to the graph,
        // using the high-tier context that the compile queue passed in.
        PGOApplyProfilesPhase.createContextInsensitive(universe, pgoProfiles).apply(graph, highTierContext);
    }

    @Override
    public void afterCompile() {
        if (PGOFeature.PGOOptions.PGOPrintProfileQuality.getValue()) {
            logProfileQuality();
        }
    }

    private static void logProfileQuality() {
        LogUtils.info("[PGO]: Profile applicability is %.2f%%. Profile relevance is %.2f%%.", PGOApplyProfilesPhase.ProfileQuality.getProfileApplicability(),
                        PGOApplyProfilesPhase.ProfileQuality.getProfileRelevance());
        // Details require both options: when PGOPrintProfileQuality is off, afterCompile never
        // calls this method.
        if (!PGOFeature.PGOOptions.PGOPrintProfileQualityDetails.getValue()) {
            return;
        }
        long successCounter = PGOApplyProfilesPhase.ProfileQuality.getProfileSuccessCount();
        long lookupFailCounter = PGOApplyProfilesPhase.ProfileQuality.getProfileFailCount();

        LogUtils.info("[PGO] Functions %d. Success count %d. Fail count %d%n",
                        PGOApplyProfilesPhase.ProfileQuality.getFunctionsCount(),
                        successCounter,
                        lookupFailCounter);
        for (NodeSourcePosition failContext : PGOApplyProfilesPhase.ProfileQuality.getProfileFailContexts()) {
            StringBuilder sb = new StringBuilder();
            for (NodeSourcePosition position : failContext) {
                if (!sb.isEmpty()) {
                    sb.append("<-");
                }
                sb.append(position.toString());
            }
            // The prefix is inserted after the loop so that the isEmpty check only ever sees
            // positions. For positions A, B and C the logged line reads "No profile found for:
            // A<-B<-C".
            sb.insert(0, "No profile found for: ");
            LogUtils.info(sb.toString());
        }
    }
}
