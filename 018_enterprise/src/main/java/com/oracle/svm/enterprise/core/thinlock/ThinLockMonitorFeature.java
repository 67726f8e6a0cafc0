/*
 * Chooses the monitor implementation for the image. When thin locking is enabled, it registers
 * ThinLockMonitorSupport and the thin-lock lowerings for monitor enter and exit; otherwise it
 * defers to MonitorFeature for both. Both methods test the same predicate, so the registered
 * support and the lowerings come from the same implementation.
 */
package com.oracle.svm.enterprise.core.thinlock;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.monitor.MonitorFeature;
import com.oracle.svm.core.monitor.MonitorSupport;

import java.util.Map;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
class ThinLockMonitorFeature extends MonitorFeature {

    /**
     * Needs both the UseThinLocking option and a multi-threaded image; a single-threaded image
     * keeps the default monitors.
     */
    public static boolean isThinLockingEnabled() {
        return CompilerOptions.UseThinLocking.getValue() && SubstrateOptions.MultiThreaded.getValue();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (isThinLockingEnabled()) {
            // Skips super.afterRegistration, so this support takes the MonitorSupport entry
            // instead of the default one.
            ImageSingletons.add(MonitorSupport.class, new ThinLockMonitorSupport());
        } else {
            super.afterRegistration(access);
        }
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories,
                    Providers providers, SnippetReflectionProvider snippetReflection, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        if (isThinLockingEnabled()) {
            /* Register our own special lowerings for synchronization that support the thin lock based implementation. */
            new ThinLockMonitorSnippets(options, factories, providers, snippetReflection).registerLowerings(lowerings);
        } else {
            // Falls back to the default monitor lowerings from MonitorFeature.
            super.registerLowerings(runtimeConfig, options, factories, providers, snippetReflection, lowerings, hosted);
        }
    }
}
