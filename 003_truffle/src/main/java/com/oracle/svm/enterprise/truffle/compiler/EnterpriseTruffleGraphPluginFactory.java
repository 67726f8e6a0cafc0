/*
 * Registers one fold plugin: while a graph is parsed, a call of
 * TruffleCallTargetSupport.SingletonAccess.singleton() is replaced by a constant node holding the
 * object that this call returns when the plugin runs. The SnippetReflectionProvider comes from the
 * injection provider and turns that object into a constant the graph can hold.
 */
package com.oracle.svm.enterprise.truffle.compiler;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The plugins of the {@code @Fold} methods of this package: a call of
 * TruffleCallTargetSupport.SingletonAccess.singleton() becomes the singleton as a constant.
 */
public class EnterpriseTruffleGraphPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        plugins.register(TruffleCallTargetSupport.SingletonAccess.class, new GeneratedFoldInvocationPlugin("singleton") {
            @Override
            public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
                // With this plugin disabled for the builder, returning false leaves the call to be
                // parsed as an ordinary invoke.
                if (!b.isPluginEnabled(this)) {
                    return false;
                }
                // singleton() runs here, during parsing, so the graph embeds the object that
                // exists at that moment, not one looked up when the code runs.
                ConstantNode singleton = ConstantNode.forConstant(snippetReflection.forObject(TruffleCallTargetSupport.SingletonAccess.singleton()), b.getMetaAccess(), b.getGraph());
                b.push(JavaKind.Object, singleton);
                // Returning true tells the builder that the pushed constant is the call's result.
                return true;
            }
        });
    }
}
