/*
 * Hooks profile application into the compile queue. Before each method's graph is encoded, a
 * profile-applying phase runs on it with the singleton profiles lookup. After compilation the
 * statistics kept by that phase are logged, but only if an option is set. A second option adds
 * counts and one line for each missing profile.
 */
package com.oracle.svm.enterprise.hosted.pgo.policies;

import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.util.LogUtils;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class PGOCompilationPolicy extends CompileQueue.Policy {

    public PGOCompilationPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext tierContext) {
        PGOProfilesLookup lookup = PGOProfilesLookup.singleton();
        // A new phase object is built for every method, and all of them share the same singleton
        // lookup.
        PGOApplyProfilesPhase.createContextInsensitive(universe, lookup).apply(graph, tierContext);
    }

    @Override
    public void afterCompile() {
        if (PGOFeature.PGOOptions.PGOPrintProfileQuality.getValue()) {
            printProfileQuality();
        }
    }

    private static void printProfileQuality() {
        LogUtils.info("[PGO]: Profile applicability is %.2f%%. Profile relevance is %.2f%%.", PGOApplyProfilesPhase.ProfileStatistics.getApplicabilityPercent(), PGOApplyProfilesPhase.ProfileStatistics.getRelevancePercent());
        // Without the details option, only the two percentages above are printed.
        if (!PGOFeature.PGOOptions.PGOPrintProfileQualityDetails.getValue()) {
            return;
        }
        long successCount = PGOApplyProfilesPhase.ProfileStatistics.getSuccessCount();
        long failCount = PGOApplyProfilesPhase.ProfileStatistics.getFailCount();
        LogUtils.info("[PGO] Functions %d. Success count %d. Fail count %d%n", PGOApplyProfilesPhase.ProfileStatistics.getFunctionCount(), successCount, failCount);
        // Each entry is itself iterable as a chain of positions, and the chain is printed on one
        // line.
        for (NodeSourcePosition missing : PGOApplyProfilesPhase.ProfileStatistics.getMissingProfileSources()) {
            StringBuilder sb = new StringBuilder();
            for (NodeSourcePosition source : missing) {
                // The separator goes only between entries, so positions a, b and c print as
                // "a<-b<-c".
                if (!sb.isEmpty()) {
                    sb.append("<-");
                }
                sb.append(source.toString());
            }
            // The prefix is added after the join, so the emptiness check above sees only
            // positions.
            sb.insert(0, "No profile found for: ");
            LogUtils.info(sb.toString());
        }
    }

}
