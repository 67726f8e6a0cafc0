/*
 * Installs the thin-lock monitor implementation for native images. At registration,
 * ThinLockMonitorSupport becomes the MonitorSupport singleton. Monitor enter and exit nodes are
 * lowered by ThinLockSnippets, and the snippets' slow-path exit descriptor is registered after the
 * base feature's foreign calls.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.monitor.MonitorFeature;
import com.oracle.svm.core.monitor.MonitorSupport;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms({InternalPlatform.NATIVE_ONLY.class})
class SubstrateMonitorFeature extends MonitorFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(MonitorSupport.class, new ThinLockMonitorSupport());
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // A fresh snippets object is built from the given options and providers for each call, and
        // it puts only the monitor enter and exit node classes into the map.
        new ThinLockSnippets(options, providers).registerLowerings(lowerings);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        super.registerForeignCalls(foreignCalls);
        // The base registrations come first; this adds the descriptor that the exit snippet calls
        // when its fast path cannot finish the release.
        foreignCalls.register(ThinLockSnippets.foreignCallDescriptors);
    }
}
