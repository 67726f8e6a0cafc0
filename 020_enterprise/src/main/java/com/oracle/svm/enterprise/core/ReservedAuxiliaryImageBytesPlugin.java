/*
 * Folds calls to getReservedAuxiliaryImageBytes, during graph building, into a constant holding
 * the value EnterpriseCoreOptions returns at build time. The builder calls execute once per
 * matching call site. A disabled plugin declines, and a deferred call is swapped for the
 * ReservedAuxiliaryImageBytesReplacement instance. Otherwise the method is called on the host and
 * its result is embedded in the graph.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class ReservedAuxiliaryImageBytesPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ReservedAuxiliaryImageBytesReplacement.instance);
            return true;
        }

        // The value goes through forObject and is pushed with Object kind, so the graph holds it
        // as a reference constant, not as a primitive.
        var val = EnterpriseCoreOptions.getReservedAuxiliaryImageBytes();
        JavaConstant snippetParameterValue = snippetReflection.forObject(val);
        ConstantNode m = ConstantNode.forConstant(snippetParameterValue, b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, m);
        return true;
    }

    ReservedAuxiliaryImageBytesPlugin(GeneratedPluginInjectionProvider injection) {
        super("getReservedAuxiliaryImageBytes", new Type[]{});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
