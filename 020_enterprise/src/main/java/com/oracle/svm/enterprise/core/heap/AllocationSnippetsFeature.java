/*
 * Installs StringAwareAllocationSnippets as the SubstrateAllocationSnippets image singleton unless
 * UseG1GC is set. It also adds the delegating lowerings for the three lowered array-allocation
 * node classes. The lowerings are added whichever collector is chosen, because they only forward
 * to the providers already registered for NewArrayNode and DynamicNewArrayNode.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateAllocationSnippets;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.graal.snippets.StringAwareAllocationSnippets;

import java.util.Map;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@SuppressWarnings("unused")
@AutomaticallyRegisteredFeature
public class AllocationSnippetsFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Added at registration so that this instance is the SubstrateAllocationSnippets singleton
        // used later. With G1, G1GcFeature adds the G1 heap's own allocation snippets instead.
        if (!EnterpriseCoreOptions.G1GcOptions.UseG1GC.getValue()) {
            ImageSingletons.add(SubstrateAllocationSnippets.class, new StringAwareAllocationSnippets());
        }
    }

    /**
     * Ignores the hosted flag, so the same three forwarding entries are added for both hosted and
     * runtime lowering maps.
     */
    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Providers providers,
                                  Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        StringAwareAllocationSnippets.registerLowerings(lowerings);
    }
}
