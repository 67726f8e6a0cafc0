/*
 * Gives automatic feature registration the fully qualified name of CodeCompressionFeature; the
 * class exists only at image build time.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class CodeCompressionFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.codecompression.CodeCompressionFeature";
    }
}
