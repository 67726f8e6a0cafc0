/*
 * Plugin for the method bytesCoveredByEntry on PersistedContinuationEntry. It replaces each call
 * with an int constant equal to what that method returns while the graph is being built. When the
 * builder defers the plugin, EntryBytesReplacement.FUNCTION takes over the call. It needs no
 * injected arguments, so the constructor only passes the method name.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.lang.annotation.Annotation;

import com.oracle.svm.enterprise.core.auximage.PersistedContinuationSupport.PersistedContinuationEntry;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class BytesCoveredByEntryPlugin extends GeneratedFoldInvocationPlugin {

    BytesCoveredByEntryPlugin() {
        super("bytesCoveredByEntry");
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // False leaves the call untouched when the builder has this plugin disabled.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, EntryBytesReplacement.FUNCTION);
            return true;
        }
        // The value is computed once here, so the compiled code never calls bytesCoveredByEntry.
        ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(PersistedContinuationEntry.bytesCoveredByEntry()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constantNode);
        return true;
    }
}
