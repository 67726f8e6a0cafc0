/*
 * Automatically enabled feature that links the memory intrinsics into graph building. For every
 * parsing reason, it passes the invocation plugin set and the providers to MemoryIntrinsics, which
 * then chooses from the providers and the platform which plugins to add.
 */
package com.oracle.svm.enterprise.plugins;

import com.oracle.svm.core.ParsingReason;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.phases.util.Providers;

@AutomaticFeature
class IntrinsicsFeature implements InternalFeature {

    @Override
    public void registerInvocationPlugins(Providers providers, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins plugins, ParsingReason reason) {
        InvocationPlugins invocationPlugins = plugins.getInvocationPlugins();
        MemoryIntrinsics.registerPlugins(providers, invocationPlugins);
    }
}
