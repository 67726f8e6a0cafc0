package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

/**
 * Registers the fold plugin of EnterpriseIsolateArgumentParser.getOptions0, which folds the option
 * keys of the installed parser to a constant array.
 */
public class PluginFactory_EnterpriseIsolateArgumentParser implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // One plugin, keyed on the parser class, is all this factory registers; the injection
        // provider is handed to it for the deferred form.
        plugins.register(EnterpriseIsolateArgumentParser.class, new GetOptions0Plugin(injection));
    }
}
