/*
 * Registers ByteArrayBaseOffsetPlugin against RuntimeCodeReferenceWalker so getByteArrayBaseOffset
 * calls fold into an int constant of the layout's byte array base offset.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class PluginFactory_RuntimeCodeReferenceWalker implements GeneratedPluginFactory {
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        plugins.register(RuntimeCodeReferenceWalker.class, new ByteArrayBaseOffsetPlugin());
    }
}
