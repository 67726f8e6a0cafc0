/*
 * Hosted feature that is active only when runtime debug info is enabled. It requires
 * InstalledCodeObserverFeature, whose support singleton it looks up. When code observers are
 * registered, it adds a factory for debug-info installers built from the runtime configuration and
 * registers a Support singleton.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.code.InstalledCodeObserverFeature;
import com.oracle.svm.core.code.InstalledCodeObserverSupport;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;

import java.util.Arrays;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
class RuntimeDebugInfoFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return DebugOptions.useRuntimeDebugInfo();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        // Requiring this feature brings it into the configuration, so the
        // InstalledCodeObserverSupport lookup below has a singleton to find.
        return Arrays.asList(InstalledCodeObserverFeature.class);
    }

    @Override
    public void registerCodeObserver(RuntimeConfiguration runtimeConfig) {
        ImageSingletons.lookup(InstalledCodeObserverSupport.class).addObserverFactory(new SubstrateDebugInfoInstaller.Factory(runtimeConfig.getProviders().getMetaAccess(), runtimeConfig));
        ImageSingletons.add(SubstrateDebugInfoInstaller.Support.class, new SubstrateDebugInfoInstaller.Support());
    }
}
