/*
 * Hands the memory utility plugins to the graph builder configuration on native platforms, passing
 * along whether parsing is hosted so MemoryUtilPlugins can choose unguarded or guarded fills.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class MemoryUtilPluginsFeature implements InternalFeature {
    @Override
    public void registerInvocationPlugins(Providers providers, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        // Runtime parsing always registers the plugins; hosted parsing skips them when the economy
        // or code-size compiler configuration is selected.
        if (!reason.isForHosted() || (!SubstrateOptions.useEconomyCompilerConfig() && !SubstrateOptions.useCodeSizeCompilerConfig())) {
            MemoryUtilPlugins.registerInvocationPlugins(providers, plugins.getInvocationPlugins(), reason.isForHosted());
        }
    }
}
