// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.hosted;

import java.lang.reflect.Method;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.hosted.FeatureImpl;

/** The feature that prepares methods for compilation at image run time; features find it in ImageSingletons. */
public class GraalFeature implements Feature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(GraalFeature.class, this);
    }

    public AnalysisMethod prepareMethodForRuntimeCompilation(Method method, FeatureImpl.BeforeAnalysisAccessImpl config) {
        return config.getMetaAccess().lookupJavaMethod(method);
    }
}
