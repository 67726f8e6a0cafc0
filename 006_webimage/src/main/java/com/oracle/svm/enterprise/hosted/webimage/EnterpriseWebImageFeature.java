/*
 * Installs the build-wide singletons once the Web Image platform feature is registered: the hosted
 * configuration that supplies the enterprise Web Image components, the reference compression
 * encoding, the object layout and the hybrid layout support.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.webimage.platform.WebImagePlatform;

import jdk.graal.compiler.core.common.CompressEncoding;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(WebImagePlatform.class)
public class EnterpriseWebImageFeature implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(HostedConfiguration.class, new EnterpriseWebImageHostedConfiguration());

        // Base and shift are both zero, so reference encoding adds no heap base and applies no
        // scaling shift.
        CompressEncoding compressEncoding = new CompressEncoding(0, 0);
        ImageSingletons.add(CompressEncoding.class, compressEncoding);
        // The identity hash code is kept in the object header.
        ImageSingletons.add(ObjectLayout.class, HostedConfiguration.createObjectLayout(ObjectLayout.IdentityHashMode.OBJECT_HEADER));
        ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
    }
}
