/*
 * Build-time feature that is included only when DebugOptions.useStringInlining() holds. It wires
 * the hybrid arraycopy support into the image by constructing HybridArraycopySnippets, whose
 * constructor registers the node lowering, and by registering that class's two foreign-call stubs.
 * VectorReplacementFeature is excluded under the same option, so the two never run together.
 */
package com.oracle.svm.enterprise.core.fold;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SubstrateForeignCallsProvider;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.enterprise.core.DebugOptions;

import java.util.Map;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class StringInliningForeignCallFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return DebugOptions.useStringInlining();
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection,
                    Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // The option is checked again even though isInConfiguration already gates the feature. The
        // new instance is discarded, because only its constructor's registration into lowerings
        // matters.
        if (DebugOptions.useStringInlining()) {
            new HybridArraycopySnippets(options, factories, providers, snippetReflection, lowerings);
        }
    }

    @Override
    public void registerForeignCalls(SubstrateForeignCallsProvider foreignCalls) {
        // The stubs are registered under the same condition as the lowering, so the snippet's
        // foreign calls always have targets whenever it can be instantiated.
        if (DebugOptions.useStringInlining()) {
            HybridArraycopySnippets.registerForeignCalls(foreignCalls);
        }
    }

}
