/*
 * Build-time feature included exactly when string inlining is off, the opposite of
 * StringInliningForeignCallFeature's condition. It registers the vector invocation plugins on the
 * graph builder's plugin set and adds a VectorSnippetTemplates cache to the replacements during
 * lowering registration.
 */
package com.oracle.svm.enterprise.core.fold;

import com.oracle.graal.vector.replacements.VectorInvocationPlugins;
import com.oracle.graal.vector.replacements.templates.VectorSnippetTemplates;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.DebugOptions;

import java.util.Map;

import jdk.vm.ci.code.TargetDescription;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class VectorReplacementFeature implements InternalFeature {
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // This is equivalent to returning the negation of DebugOptions.useStringInlining().
        if (DebugOptions.useStringInlining()) {
            return false;
        }
        return true;
    }

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // This callback receives no option values, so the hosted option singleton supplies them.
        OptionValues options = HostedOptionValues.singleton();
        // The plugins are registered for every parsing reason, because reason is not consulted.
        VectorInvocationPlugins.register(plugins.getInvocationPlugins(), options, providers.getReplacements(), true);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig, OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers,
                    SnippetReflectionProvider snippetReflection, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings, boolean hosted) {
        // The target description comes from image singletons, so SubstrateTargetDescription must
        // already be registered when lowerings are set up.
        TargetDescription target = ImageSingletons.lookup(SubstrateTargetDescription.class);
        // The template cache is registered on the replacements object rather than put into the
        // lowerings map.
        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippetTemplates(options, factories, providers, providers.getSnippetReflection(), target));
    }
}
