/*
 * Runs only when the BuildReport hosted option is true, and it is false by default. After
 * registration it installs a BuildReportData singleton and registers a BuildReportFeature as the
 * artifacts feature. Later build hooks use that singleton to collect methods before compilation
 * and heap data before the image is written.
 */
package com.oracle.svm.enterprise.diagnostics.features;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.diagnostics.BuildReportFeature;
import com.oracle.svm.enterprise.diagnostics.data.BuildReportData;
import com.oracle.svm.enterprise.hosted.BuildArtifactsExporter;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class a implements InternalFeature {

    /**
     * Command line options for the Diagnostics feature.
     */
    public static final class DiagnosticsOptions {
        public static final HostedOptionKey<Boolean> BuildReport = new HostedOptionKey<>(false);
    }

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return DiagnosticsOptions.BuildReport.getValue().booleanValue();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // This registration must come before the later hooks, because they call
        // BuildReportData.instance().
        ImageSingletons.add(BuildReportData.class, new BuildReportData());
        ImageSingletons.add(BuildArtifactsExporter.ArtifactsFeature.class, new BuildReportFeature());
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        BuildReportData.instance().collectMethods(access);
    }

    @Override
    public void beforeImageWrite(Feature.BeforeImageWriteAccess access) {
        BuildReportData.instance().collectHeap(access);
    }
}
