/*
 * Feature for Web Image platforms that, right after registration, installs four image singletons:
 * the enterprise hosted configuration, a compression encoding, an object layout and hybrid layout
 * support.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.config.HybridLayoutSupport;
import com.oracle.svm.webimage.platform.WebImagePlatform;

import jdk.graal.compiler.core.common.CompressEncoding;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Configures hosted config singletons with enterprise specifics
 *
 * @see EnterpriseHostedConfiguration
 */
@AutomaticallyRegisteredFeature
@Platforms(WebImagePlatform.class)
public class b implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // ImageSingletons.add throws if the key is already registered, so no other feature may add
        // a HostedConfiguration.
        ImageSingletons.add(HostedConfiguration.class, new EnterpriseHostedConfiguration());

        // Base and shift are both zero, so the encoding applies no offset and no scaling.
        CompressEncoding encoding = new CompressEncoding(0, 0);
        ImageSingletons.add(CompressEncoding.class, encoding);
        // In this layout, identity hash codes are kept in the object header.
        ImageSingletons.add(ObjectLayout.class, HostedConfiguration.createObjectLayout(ObjectLayout.IdentityHashMode.OBJECT_HEADER));
        ImageSingletons.add(HybridLayoutSupport.class, new HybridLayoutSupport());
    }
}
