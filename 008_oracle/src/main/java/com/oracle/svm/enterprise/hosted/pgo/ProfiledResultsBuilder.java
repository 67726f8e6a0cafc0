/*
 * Builds static analysis results in which any bytecode position with recorded virtual-invoke
 * counts gets merged profiles from ProfileMerger instead of its own. Positions without recorded
 * counts get the default entries. Unlike the graph strengthener, merging also happens when no
 * static type profile exists. Null is then taken as seen, and the types come only from the
 * recorded counts.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.results.StaticAnalysisResults;
import com.oracle.graal.pointsto.results.StaticAnalysisResultsBuilder;
import com.oracle.svm.enterprise.hosted.pgo.profiles.CompositeProfilesLookup;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;

public class ProfiledResultsBuilder extends StaticAnalysisResultsBuilder {
    public ProfiledResultsBuilder(PointsToAnalysis analysis, Universe universe) {
        super(analysis, Objects.requireNonNull(universe));
    }

    @Override
    protected StaticAnalysisResults.BytecodeEntry createBytecodeEntry(AnalysisMethod method, int bci, JavaTypeProfile typeProfile, JavaMethodProfile methodProfile, JavaTypeProfile nullCheckedValueProfile,
                    JavaTypeProfile typeCheckedProfile) {
        Optional<Map<AnalysisType, Long>> profileOpt = CompositeProfilesLookup.lookupSingleton().getVirtualInvokeProfile(method, bci);

        if (profileOpt.isEmpty()) {
            return super.createBytecodeEntry(method, bci, typeProfile, methodProfile, nullCheckedValueProfile, typeCheckedProfile);
        } else {
            /* See also: com.oracle.svm.enterprise.hosted.pgo.ProfiledGraphStrengthener.setInvokeProfiles */
            JavaTypeProfile mergedProfile = ProfileMerger.mergeTypeProfile(typeProfile, profileOpt, converter);
            // A null method profile stays null, so in that case only the type profile is replaced.
            JavaMethodProfile mptoMethodProfile = ProfileMerger.mergeMethodProfile(methodProfile, mergedProfile);
            return super.createBytecodeEntry(method, bci, mergedProfile, mptoMethodProfile, nullCheckedValueProfile, typeCheckedProfile);
        }
    }

    @Override
    protected boolean hasRuntimeProfiles() {
        // Returning true tells the base builder that runtime profiles are present.
        return true;
    }
}
