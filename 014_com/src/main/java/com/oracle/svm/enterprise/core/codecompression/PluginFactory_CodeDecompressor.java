/*
 * Registers the generated invocation plugin for CodeDecompressor's singleton method with the
 * compiler's invocation plugins, handing on the injection provider so the plugin can obtain
 * injected arguments.
 */
package com.oracle.svm.enterprise.core.codecompression;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_CodeDecompressor implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(CodeDecompressor.class,
                new Plugin_CodeDecompressor_singleton(injection));
    }
}
