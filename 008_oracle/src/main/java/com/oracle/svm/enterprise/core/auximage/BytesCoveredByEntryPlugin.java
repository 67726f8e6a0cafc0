/*
 * Folds each call to the no-argument method bytesCoveredByEntry into an int constant during graph
 * building, taking the value from EntryTable.CodeEntryLayout.bytesCoveredByEntry. When folding is
 * deferred, the call is handed to EntrySizeReplacement.FUNCTION instead, and getSource marks the
 * plugin as coming from @Fold.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class BytesCoveredByEntryPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // Returning true after the replacement means the call counts as handled even though no
            // constant has been pushed yet.
            b.replacePlugin(this, targetMethod, args, EntrySizeReplacement.FUNCTION);
            return true;
        }
        ConstantNode foldResult = ConstantNode.forConstant(
                JavaConstant.forInt(EntryTable.CodeEntryLayout.bytesCoveredByEntry()),
                b.getMetaAccess(),
                b.getGraph());
        // The pushed int takes the place of the method's return value on the stack.
        b.push(JavaKind.Int, foldResult);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    BytesCoveredByEntryPlugin() {
        super("bytesCoveredByEntry", new Type[0]);
    }
}
