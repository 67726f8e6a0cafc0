/*
 * Native-only feature that wires vector support into the compiler: it registers vector invocation
 * plugins during graph building and a vector snippet template cache during lowering. Both hooks
 * return early for hosted work when the economy compiler configuration is in use; non-hosted
 * parsing and lowering always register.
 */
package com.oracle.svm.enterprise.core.graal.jdk;

import com.oracle.graal.vector.replacements.VectorInvocationPlugins;
import com.oracle.graal.vector.replacements.VectorSnippets;
import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.option.HostedOptionValues;

import java.util.Map;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
public class a implements InternalFeature {

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        if (reason.isForHosted() && SubstrateOptions.useEconomyCompilerConfig()) {
            /* Nothing is registered for hosted parsing with the economy compiler configuration. */
            return;
        }
        // Plugins are configured from the hosted option values singleton, not from per-compilation
        // options, whatever the parsing reason.
        OptionValues options = HostedOptionValues.singleton();
        VectorInvocationPlugins.registerPlugins(plugins.getInvocationPlugins(), options, providers.getReplacements(), true);
    }

    @Override
    public void registerLowerings(RuntimeConfiguration runtimeConfig,
                                  OptionValues options,
                                  Providers providers,
                                  Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings,
                                  boolean hosted) {
        if (hosted && SubstrateOptions.useEconomyCompilerConfig()) {
            /* Nothing is registered for hosted lowering with the economy compiler configuration. */
            return;
        }
        // The snippet templates use the options and providers passed to this call; the lowerings
        // map is left unchanged here.
        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippets.Templates(options, providers));
    }
}
