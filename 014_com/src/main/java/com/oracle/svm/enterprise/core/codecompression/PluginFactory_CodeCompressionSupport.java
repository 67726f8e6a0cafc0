/*
 * Registers the generated invocation plugin for CodeCompressionSupport's singleton method with the
 * compiler's invocation plugins, passing along the injection provider that the plugin draws its
 * arguments from.
 */
package com.oracle.svm.enterprise.core.codecompression;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_CodeCompressionSupport implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(CodeCompressionSupport.class,
                new Plugin_CodeCompressionSupport_singleton(injection));
    }
}
