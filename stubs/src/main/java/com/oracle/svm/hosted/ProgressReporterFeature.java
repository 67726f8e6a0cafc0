// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class ProgressReporterFeature implements com.oracle.svm.core.feature.InternalFeature {
    protected final ProgressReporter reporter = ProgressReporter.singleton();

    /** A suggestion to the user, printed at the end of the build when it applies. */
    public record UserRecommendation(String id, String description, java.util.function.Supplier<Boolean> isApplicable) {
    }

    @Override
    public void afterAnalysis(org.graalvm.nativeimage.hosted.Feature.AfterAnalysisAccess access) {
    }

    /** Warns when the image uses the Vector API that the compiler does not support. */
    protected void warnAboutVectorAPI() {
    }

    /** Appends to the line that describes the compiler. */
    protected void appendGraalSuffix(ProgressReporter.DirectPrinter l) {
    }

    /** Called after the breakdowns of the image are printed. */
    public void afterBreakdowns() {
    }

    /** Creates the artifacts the feature adds to a successful build. */
    public void createAdditionalArtifactsOnSuccess(com.oracle.svm.core.BuildArtifacts artifacts) {
    }

    /** The recommendations printed at the end of the build. */
    protected java.util.List<UserRecommendation> getRecommendations() {
        return new java.util.ArrayList<>();
    }
}
