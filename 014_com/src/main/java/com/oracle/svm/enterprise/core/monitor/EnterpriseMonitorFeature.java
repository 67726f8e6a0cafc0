/*
 * Installs the enterprise monitor implementation into an image build. It puts
 * EnterpriseMonitorSupport in as the MonitorSupport singleton, routes lowering of monitor enter
 * and exit nodes to EnterpriseMonitorSnippets, and adds the snippets' slow-path exit foreign call
 * to the base feature's foreign calls.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.imagelayer.ImageLayerBuildingSupport;
import com.oracle.svm.core.monitor.MonitorFeature;
import com.oracle.svm.core.monitor.MonitorSupport;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class EnterpriseMonitorFeature extends MonitorFeature {
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The singleton is added only when firstImageBuild reports true, so later builds skip
        // adding it.
        if (ImageLayerBuildingSupport.firstImageBuild()) {
            ImageSingletons.add(MonitorSupport.class, new EnterpriseMonitorSupport());
        }
    }

    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                    boolean hosted) {

        // A fresh snippet set is built on each call and puts one shared lowering for both monitor
        // node classes into the map, replacing earlier entries; the hosted flag is not consulted.
        new EnterpriseMonitorSnippets(options, providers).registerLowerings(lowerings);
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // The base registrations stay in place, and the descriptors in FOREIGN_CALLS, which the
        // enterprise exit snippet calls, are added on top.
        super.registerForeignCalls(foreignCalls);

        foreignCalls.register(EnterpriseMonitorSnippets.FOREIGN_CALLS);
    }
}
