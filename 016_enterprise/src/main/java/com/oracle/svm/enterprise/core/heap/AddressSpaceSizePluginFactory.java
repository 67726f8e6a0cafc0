package com.oracle.svm.enterprise.core.heap;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class AddressSpaceSizePluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Folds calls to the overridden getAddressSpaceSize on this class into constants.
        plugins.register(LimitedReferenceAccess.class, new AddressSpaceSizeFoldPlugin(injection));
    }
}
