/*
 * Folds calls to useCompressedReferences, during graph building, into an int constant, using the
 * value EnterpriseCoreOptions reports while the image is built. A disabled plugin declines, and a
 * deferred call is replaced by the UseCompressedReferencesReplacement instance.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class UseCompressedReferencesPlugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, UseCompressedReferencesReplacement.instance);
            return true;
        }

        var val = EnterpriseCoreOptions.useCompressedReferences();
        // The boolean becomes an int and is pushed with Int kind, because bytecode carries
        // booleans as ints: true folds to constant 1 and false to 0. A primitive constant needs no
        // snippet reflection, so none is injected.
        var ret = val ? 1 : 0;
        JavaConstant snippetParameterValue = JavaConstant.forInt(ret);
        ConstantNode m = ConstantNode.forConstant(snippetParameterValue, b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, m);
        return true;
    }

    UseCompressedReferencesPlugin() {
        super("useCompressedReferences", new Type[]{});
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
