/*
 * Build-time feature that switches a multi-threaded image to the thin-lock monitor implementation.
 * It installs ThinLockMonitorSupport as the MonitorSupport singleton, registers
 * ThinLockMonitorSnippets lowerings for monitor enter and exit nodes, and adds the slow-path exit
 * foreign call after the inherited calls. Single-threaded images keep the inherited monitor
 * support and get no thin-lock lowerings or exit call.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.SubstrateOptions;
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
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class b extends MonitorFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        if (SubstrateOptions.MultiThreaded.getValue()) {
            ImageSingletons.add(MonitorSupport.class, new ThinLockMonitorSupport());
        } else {
            super.afterRegistration(access);
        }
    }

    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                                  boolean hosted) {
        // The snippets call ThinLockMonitorSupport helpers, so they are installed only under the
        // same condition as that singleton.
        if (SubstrateOptions.MultiThreaded.getValue()) {
            new ThinLockMonitorSnippets(options, providers).registerLowerings(lowerings);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        super.registerForeignCalls(foreignCalls);
        if (SubstrateOptions.MultiThreaded.getValue()) {
            foreignCalls.register(ThinLockMonitorSnippets.FOREIGN_CALL_DESCRIPTORS);
        }
    }
}
