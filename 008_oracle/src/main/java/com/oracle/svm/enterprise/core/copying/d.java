/*
 * Feature that installs the memory utility invocation plugins built by MemoryUtilPlugins. It
 * passes on the current providers and plugin set for each parsing reason it is asked about.
 * Runtime compilation and hosted parsing with the full compiler configuration both receive the
 * plugins.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.InternalPlatform;

@AutomaticallyRegisteredFeature
@Platforms(InternalPlatform.NATIVE_ONLY.class)
class d implements InternalFeature {

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        /*
         * Not registered for hosted parsing when the economy compiler configuration is used.
         */
        if (reason.isForHosted() && SubstrateOptions.useEconomyCompilerConfig()) {
            return;
        }
        // The invocation plugins of the current configuration are handed over, so each plugin set
        // this hook sees gets its own registrations.
        MemoryUtilPlugins.registerMemoryPlugins(providers, plugins.getInvocationPlugins(), true);
    }
}
