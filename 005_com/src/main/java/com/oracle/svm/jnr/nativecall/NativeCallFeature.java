/*
 * Hooks the native-call support into image building. It requires JnrFeature, and before analysis
 * it records the NativeCallStub type as the stub holder and registers the runtime helper methods
 * that generated stubs call.
 */
package com.oracle.svm.jnr.nativecall;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.graal.hosted.GraalFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.jnr.JnrFeature;

import java.util.Arrays;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public final class NativeCallFeature implements Feature {

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return Arrays.asList(JnrFeature.class);
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        // This runs before analysis so the holder type is set before any NativeCallStub is
        // constructed, which that constructor asserts.
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;

        // used to find the host class
        NativeCallStub.setHolderType(impl.getMetaAccess().lookupJavaType(NativeCallStub.class));

        // register all supported methods
        NativeMethodRegistry.getInstance().registerMethods(impl, ImageSingletons.lookup(GraalFeature.class));
    }
}
