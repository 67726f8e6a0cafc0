/*
 * Turns on classfile support in an image build only when the JDK classfile Attribute class
 * resolves, and records that as an image singleton which the nested condition checks.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.AutomaticFeature;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
final class JdkClassfileFeature implements Feature {
    static final class FeatureEnabledCondition implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return ImageSingletons.contains(JdkClassfileFeature.class);
        }
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return access.findClassByName("com.sun.tools.classfile.Attribute") != null;
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Until this runs, FeatureEnabledCondition answers false, so every substitution gated on
        // it stays off.
        ImageSingletons.add(JdkClassfileFeature.class, this);
    }
}
