/*
 * Registers three invocation plugins for StringInliningSupport, covering couldUseStringInlining,
 * singleton and singletonOrNull. The last two are built with the injection provider. The
 * couldUseStringInlining plugin is built without one, since its replacement function uses no
 * injected argument.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_StringInliningSupport implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(StringInliningSupport.class, new Plugin_StringInliningSupport_couldUseStringInlining());
        plugins.register(StringInliningSupport.class, new Plugin_StringInliningSupport_singleton(injection));
        plugins.register(StringInliningSupport.class, new Plugin_StringInliningSupport_singletonOrNull(injection));
    }
}
