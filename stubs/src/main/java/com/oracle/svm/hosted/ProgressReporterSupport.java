// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import com.oracle.svm.hosted.code.CompileQueue;
import java.util.Collection;
import java.util.List;
import org.graalvm.nativeimage.hosted.Feature;

public class ProgressReporterSupport {

    public static ProgressReporterSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(ProgressReporterSupport.class);
    }

    public static class UserRecommendation {
        public UserRecommendation() {
        }

        public UserRecommendation(String arg0, String arg1, Object arg2) {
        }

    }

    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
    }

    public boolean isDeserializationEnabled() {
        return false;
    }

    protected Collection<CompileQueue.CompileTask> getCodeBreakdownCompilationTasks(FeatureImpl.AfterCompilationAccessImpl access) {
        return null;
    }

    public List<ProgressReporterSupport.UserRecommendation> getRecommendations() {
        return null;
    }
}
