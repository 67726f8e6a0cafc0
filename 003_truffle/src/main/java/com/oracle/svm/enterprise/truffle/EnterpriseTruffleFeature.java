/*
 * Registers enterprise Truffle runtime extensions in a native image. It is included only when the
 * Truffle feature is in configuration and the enterprise runtime class is found, and it pulls in
 * the compiler, base and Truffle features as requirements. After registration it runs
 * EnterpriseTruffleInitializer once it is confirmed as an image singleton. The nested check
 * exposes that same test for onlyWith conditions, such as the OptimizedCallTarget substitution.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.truffle.compiler.EnterpriseTruffleCompilerFeature;
import com.oracle.svm.truffle.TruffleFeature;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public final class EnterpriseTruffleFeature implements InternalFeature {

    /**
     * True once the builder has recorded this feature as an image singleton.
     */
    static boolean isRegistered() {
        return ImageSingletons.contains(EnterpriseTruffleFeature.class);
    }

    /**
     * Holds when this feature is registered in the image.
     */
    static final class EnterpriseTruffleRegistrationCheck implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return EnterpriseTruffleFeature.isRegistered();
        }
    }

    @Override
    public String getDescription() {
        return "Provides enterprise extensions for the Truffle runtime.";
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return TruffleFeature.isInConfiguration() && access.findClassByName("com.oracle.truffle.runtime.enterprise.EnterpriseTruffle") != null;
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Naming these makes the builder include all three whenever this feature is included.
        return List.of(EnterpriseTruffleCompilerFeature.class, EnterpriseTruffleBaseFeature.class, TruffleFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Without the singleton, the initializer is skipped.
        if (!isRegistered()) {
            return;
        }
        EnterpriseTruffleInitializer.initialize();
    }
}
